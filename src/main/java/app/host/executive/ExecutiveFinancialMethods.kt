/*
 * Runs one catalogued financial method over evidence that the request binds to named inputs. A
 * chain of checks runs first, and the first one that fails returns a rejection through reject.
 * After that, the code builds a RecommendationCalculationDto whose input order follows the
 * method's declared inputs, or the sorted binding names when the method takes any inputs.
 * ExecutiveRecommendationValidator.compute does the arithmetic. Its deterministic result becomes
 * the stated result, and the method sets the assurance status and the caveat notes.
 */
package app.host.executive

import app.shared.contracts.http.DecisionAssuranceEpistemicStatus
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodExecutionDto
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationValidationIssueDto
import app.shared.contracts.http.RecommendationValidationOutcome

import java.math.BigDecimal

/** Catalogue of financial methods executed over evidence bound to named inputs by the request. */
object ExecutiveFinancialMethods {
    /**
     * The order of inputs sets the order in which names are zipped with evidence. A null formula
     * is rebuilt later by joining the input names with "+".
     */
    private data class Method(
        val inputs: List<String>?, // null means all declared inputs (for genuine variadic additions)
        val formula: String?,
        val kind: RecommendationCalculationKind,
        val resultUnit: String?, // null copies the declared input unit
        val canonicalFields: Boolean = true, // true requires each source's subject to equal its input name
    )

    /**
     * getValue at the lookup throws NoSuchElementException for any ExecutiveFinancialMethod value
     * missing here. A new method therefore needs an entry. INPUT_SUBTOTAL and INPUT_DIFFERENCE
     * skip the rule that a subject must equal its input name.
     */
    private val methods = mapOf(
        ExecutiveFinancialMethod.INPUT_SUBTOTAL to
            Method(null, null, RecommendationCalculationKind.INPUT_SUBTOTAL, null, canonicalFields = false),
        ExecutiveFinancialMethod.INPUT_DIFFERENCE to
            Method(
                listOf("minuend", "subtrahend"),
                "minuend-subtrahend",
                RecommendationCalculationKind.DIFFERENCE,
                null,
                canonicalFields = false,
            ),
        ExecutiveFinancialMethod.GROSS_MARGIN_PERCENT to
            Method(
                listOf("revenue", "direct_costs"),
                "(revenue-direct_costs)/revenue*100",
                RecommendationCalculationKind.GROSS_MARGIN_PERCENT,
                "%",
            ),
        ExecutiveFinancialMethod.NET_MONTHLY_BURN to
            Method(
                listOf("revenue", "direct_costs", "opex"),
                "direct_costs+opex-revenue",
                RecommendationCalculationKind.NET_MONTHLY_BURN,
                "money/month",
            ),
        ExecutiveFinancialMethod.RUNWAY_MONTHS to
            Method(
                listOf("cash", "revenue", "direct_costs", "opex"),
                "cash/(direct_costs+opex-revenue)",
                RecommendationCalculationKind.RUNWAY_MONTHS,
                "months",
            ),
        ExecutiveFinancialMethod.COST_SCENARIO_RUNWAY_MONTHS to
            Method(
                listOf("cash", "revenue", "direct_costs", "opex", "multiplier"),
                "cash/((direct_costs+opex)*multiplier-revenue)",
                RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
                "months",
            ),
        ExecutiveFinancialMethod.SIMPLE_ROI_PERCENT to
            Method(
                listOf("proceeds", "investment"),
                "(proceeds-investment)/investment*100",
                RecommendationCalculationKind.PERCENTAGE,
                "%",
            ),
        ExecutiveFinancialMethod.PERCENT_CHANGE to
            Method(
                listOf("baseline", "revised"),
                "(revised-baseline)/baseline*100",
                RecommendationCalculationKind.PERCENTAGE,
                "%",
            ),
    )

    /**
     * Request ids may contain hyphens, but input names may not. For example, "runway-q1" passes id
     * but fails inputName. Both allow 1 to 32 characters and must start with a letter.
     */
    private val id = Regex("[A-Za-z][A-Za-z0-9_-]{0,31}")
    private val inputName = Regex("[A-Za-z][A-Za-z0-9_]{0,31}")
    /**
     * These methods check each input's unit by its name, instead of requiring one shared unit.
     */
    private val monthlyMethods = setOf(
        ExecutiveFinancialMethod.NET_MONTHLY_BURN,
        ExecutiveFinancialMethod.RUNWAY_MONTHS,
        ExecutiveFinancialMethod.COST_SCENARIO_RUNWAY_MONTHS,
    )

    fun execute(
        request: ExecutiveFinancialMethodRequestDto,
        context: ExecutiveRecommendationContext,
    ): ExecutiveFinancialMethodExecutionDto {
        // The request is rejected if the id does not match its pattern, the scale is outside
        // 0..12, there are 0 or more than 32 bindings, a name does not match its pattern, or one
        // evidence id is bound to two names.
        if (
            !id.matches(request.id) || request.scale !in 0..12 ||
            request.evidenceByInput.isEmpty() || request.evidenceByInput.size > 32 ||
            !request.evidenceByInput.keys.all(inputName::matches) ||
            request.evidenceByInput.values.distinct().size != request.evidenceByInput.size
        ) {
            return reject(request, "INVALID_FINANCIAL_METHOD_REQUEST", "Use unique, bounded source bindings and a supported precision.")
        }
        val method = methods.getValue(request.method)
        // This compares exact key sets, so extra names are rejected as well as missing ones.
        // Variadic methods accept any valid names.
        if (method.inputs != null && request.evidenceByInput.keys != method.inputs.toSet()) {
            return reject(request, "FINANCIAL_METHOD_INPUTS_MISMATCH", "Supply every input required by the selected financial method.")
        }
        val evidenceIds = context.evidence.map { it.id }
        // A duplicate id anywhere in the context is rejected, even when it is not bound, because
        // associateBy below would silently keep the last one.
        if (evidenceIds.distinct().size != evidenceIds.size) {
            return reject(request, "DUPLICATE_AUTHORITY_SOURCE", "Resolve duplicate sources; choosing the last source is not permitted.")
        }

        val evidenceById = context.evidence.associateBy { it.id }
        // For variadic methods the bindings {"b","a"} resolve in the order a, b. The return inside
        // the inline map lambda returns from execute itself.
        val inputs = (method.inputs ?: request.evidenceByInput.keys.sorted()).map { name ->
            evidenceById[request.evidenceByInput.getValue(name)]
                ?: return reject(request, "FINANCIAL_SOURCE_NOT_RETRIEVED", "Retrieve every explicitly requested financial input.")
        }
        // PERCENT_CHANGE may compare one field across periods. Two sources whose subject is
        // "revenue" give one nonblank subject, so they skip the check that subject equals name.
        val sameComparisonField = request.method == ExecutiveFinancialMethod.PERCENT_CHANGE &&
            inputs.map { it.subject }.distinct().singleOrNull()?.isNotBlank() == true
        if (
            method.canonicalFields && !sameComparisonField &&
            (method.inputs ?: request.evidenceByInput.keys.sorted()).zip(inputs)
                .any { (name, evidence) -> evidence.subject != name }
        ) {
            return reject(
                request,
                "FINANCIAL_FIELD_SEMANTICS_MISMATCH",
                "Use sources for the actual financial fields, not relabelled import rows.",
            )
        }
        // Units are canonicalised before they are compared. A missing unit stays in the set as
        // null.
        val units = inputs.map { it.unit?.let(ExecutiveRecommendationValidator::canonicalUnit) }.toSet()
        if (request.method in monthlyMethods) {
            // cash must be money, multiplier must be ratio, and every other input must be
            // money/month. For example, NET_MONTHLY_BURN fails if revenue has the unit "money".
            val allowedUnits = (method.inputs ?: request.evidenceByInput.keys.sorted()).zip(inputs).all { (name, evidence) ->
                evidence.unit?.let(ExecutiveRecommendationValidator::canonicalUnit) == when (name) {
                    "cash" -> "money"
                    "multiplier" -> "ratio"
                    else -> "money/month"
                }
            }
            if (!allowedUnits) {
                return reject(
                    request,
                    "FINANCIAL_PERIOD_UNIT_MISMATCH",
                    "Runway requires cash and monthly flows, not ledger-row amounts or annual totals.",
                )
            }
        } else if (units.size != 1 || units.single() == null) {
            return reject(request, "FINANCIAL_INPUT_UNITS_MISMATCH", "Use comparable source units; do not silently convert or relabel them.")
        }
        if (request.method == ExecutiveFinancialMethod.SIMPLE_ROI_PERCENT && units.single() != "money") {
            return reject(
                request,
                "ROI_REQUIRES_COMPARABLE_AMOUNTS",
                "Simple ROI compares proceeds and invested principal, not rates or monthly flows.",
            )
        }
        if (
            request.method == ExecutiveFinancialMethod.GROSS_MARGIN_PERCENT &&
            units.single() !in setOf("money", "money/month")
        ) {
            return reject(
                request,
                "MARGIN_REQUIRES_COMPARABLE_AMOUNTS",
                "Gross margin needs revenue and direct costs for the same financial basis.",
            )
        }
        // These inputs act as divisors in the formulas above, so they must parse as values greater
        // than zero.
        val strictlyPositiveBase = when (request.method) {
            ExecutiveFinancialMethod.SIMPLE_ROI_PERCENT -> "investment"
            ExecutiveFinancialMethod.PERCENT_CHANGE -> "baseline"
            else -> null
        }
        if (strictlyPositiveBase != null) {
            // Both base methods declare their inputs, so indexOf finds the name. A value that is
            // longer than 128 characters, cannot be parsed, equals "0" or is "-5" is rejected.
            val base = inputs[(method.inputs ?: request.evidenceByInput.keys.sorted()).indexOf(strictlyPositiveBase)].value
                ?.takeIf { it.length <= 128 }
                ?.toBigDecimalOrNull()
            if (base == null || base <= BigDecimal.ZERO) {
                return reject(
                    request,
                    "FINANCIAL_BASE_NOT_POSITIVE",
                    "This financial method requires a known positive comparison base.",
                )
            }
        }

        // Only INPUT_SUBTOTAL and INPUT_DIFFERENCE copy the first input's unit. The single-unit
        // check above has already ruled out null for them.
        val resultUnit = method.resultUnit ?: requireNotNull(inputs.first().unit)
        // Null currencies are ignored, so a mix of "EUR" and no currency still passes with EUR as
        // the single currency.
        val currencies = inputs.mapNotNull(RecommendationEvidenceDto::currency).toSet()
        if (currencies.size > 1) {
            // No exchange rate is supplied or inferred.
            return reject(request, "FINANCIAL_CURRENCY_CONFLICT", "Keep currencies separate; this method catalogue does not supply or infer FX.")
        }

        // For INPUT_SUBTOTAL, the formula becomes the sorted names joined with "+", for example
        // "a+b". A currency is attached only to money-like result units, so "%" and "months"
        // results carry none.
        val calculation = RecommendationCalculationDto(
            id = request.id,
            inputs = (method.inputs ?: request.evidenceByInput.keys.sorted()).zip(inputs).map { (name, evidence) ->
                RecommendationCalculationInputDto(
                    name = name,
                    value = evidence.value,
                    unit = requireNotNull(evidence.unit),
                    currency = evidence.currency,
                    evidenceId = evidence.id,
                )
            },
            formula = method.formula ?: (method.inputs ?: request.evidenceByInput.keys.sorted()).joinToString("+"),
            resultUnit = resultUnit,
            resultCurrency = currencies.singleOrNull()
                .takeIf { resultUnit in setOf("money", "currency", "money/month", "currency/month") },
            scale = request.scale,
            kind = method.kind,
        )
        // The validator recomputes the result from the declared inputs and formula. A null
        // deterministicResult leaves both executed and the stated result null.
        val validated = ExecutiveRecommendationValidator().compute(calculation, context)
        val executed = validated.result.deterministicResult?.let { calculation.copy(statedResult = it) }
        val result = validated.result.copy(statedResult = executed?.statedResult)
        // A result that is missing is UNKNOWN. A cost scenario is marked SIMULATION, and any other
        // computed result is CALCULATION.
        val status = when {
            executed == null -> DecisionAssuranceEpistemicStatus.UNKNOWN
            request.method == ExecutiveFinancialMethod.COST_SCENARIO_RUNWAY_MONTHS ->
                DecisionAssuranceEpistemicStatus.SIMULATION
            else -> DecisionAssuranceEpistemicStatus.CALCULATION
        }
        // The first note is always added. The others are added per method, and the period caveat
        // covers monthly and margin methods.
        val methodNotes = buildList {
            add("Exact arithmetic over declared inputs does not prove method suitability, complete ledger coverage or business judgment.")
            if (request.method in monthlyMethods || request.method == ExecutiveFinancialMethod.GROSS_MARGIN_PERCENT) {
                add("Matching reporting-period labels do not prove a comparable accounting basis; absent or ambiguous periods remain unverified.")
            }
            if (request.method == ExecutiveFinancialMethod.INPUT_SUBTOTAL) {
                add("Supplied-input subtotal only; it is not a complete company total.")
            }
            if (request.method == ExecutiveFinancialMethod.SIMPLE_ROI_PERCENT) {
                add("Simple ROI excludes cash-flow timing, discounting and unprovided costs.")
            }
            if (request.method == ExecutiveFinancialMethod.COST_SCENARIO_RUNWAY_MONTHS) {
                add("What-if result, not an actual financial outcome or a forecast.")
            }
        }
        // Validator issues are passed on even when a result was computed, so callers must read
        // issues as well as result.
        return ExecutiveFinancialMethodExecutionDto(
            requestId = request.id,
            method = request.method,
            result = result,
            calculation = executed,
            assurance = status,
            issues = validated.issues,
            notes = methodNotes,
        )
    }

    /**
     * Only requestId, method and a single HOLD_INVALID_CALCULATION issue aimed at the request id
     * are set. Every other field takes whatever default the DTO declares.
     */
    private fun reject(
        request: ExecutiveFinancialMethodRequestDto,
        code: String,
        message: String,
    ) = ExecutiveFinancialMethodExecutionDto(
        requestId = request.id,
        method = request.method,
        issues = listOf(
            RecommendationValidationIssueDto(
                code = code,
                outcome = RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                message = message,
                targetId = request.id,
            ),
        ),
    )
}
