/*
 * Checks a model's structured recommendation against host-retrieved evidence and re-derives every
 * calculation it contains. validate parses the JSON, runs each calculation through compute, checks
 * each claim's citations with evidenceIssues, then checks cross-references and confidence; every
 * problem becomes an issue with an outcome. The most severe outcome in SEVERITY becomes the
 * verdict. receipt then builds the DTO and replaces the public text with a hold notice whenever
 * that outcome does not permit delivery. evaluate and its Formula parser do the arithmetic in
 * BigDecimal, and only when no issue recorded so far forbids delivery.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationValidationIssueDto
import app.shared.contracts.http.RecommendationValidationOutcome
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Recomputes executive calculations from retrieved evidence and judges structured executive output.
 * Nothing an executive states is trusted: every number is re-derived from its cited evidence, and
 * an input that cannot be traced to in-scope, current, factual evidence yields no result.
 */
class ExecutiveRecommendationValidator {
    /**
     * Pairs a calculation result with the issues found while producing it; validate folds those
     * issues into its own list.
     */
    data class Evaluation(
        val result: RecommendationCalculationResultDto,
        val issues: List<RecommendationValidationIssueDto>,
    )

    /** Calculation over factual evidence only. */
    fun compute(calculation: RecommendationCalculationDto, context: ExecutiveRecommendationContext): Evaluation =
        evaluate(calculation, context, allowAssumptions = false)

    /** A what-if calculation: assumption evidence may stand in for an input. */
    fun evaluateScenario(calculation: RecommendationCalculationDto, context: ExecutiveRecommendationContext): Evaluation =
        evaluate(calculation, context, allowAssumptions = true)

    /**
     * Judges one structured executive output. [contributions] is the host's own roster; whatever the
     * model wrote there is replaced.
     */
    fun validate(
        output: String,
        context: ExecutiveRecommendationContext,
        contributions: List<RecommendationContributionDto> = emptyList(),
    ): ExecutiveRecommendationValidationDto {
        val issues = mutableListOf<RecommendationValidationIssueDto>()
        /**
         * Any decode failure, including prose with no JSON object, gives null rather than an
         * exception, so malformed output is refused instead of failing the call. ignoreUnknownKeys
         * lets extra fields, such as the contributions the prompt asks for, be dropped without
         * error.
         */
        val parsed = runCatching { json.decodeFromString(ModelRecommendation.serializer(), extractJson(output)) }.getOrNull()
        /**
         * A blank publicText also counts as unstructured; the refusal receipt then carries no
         * claims, calculations or evidence.
         */
        if (parsed == null || parsed.publicText.isBlank()) {
            issues += issue("OUTPUT_NOT_STRUCTURED", RecommendationValidationOutcome.REFUSE, "The output is not a structured recommendation.")
            return receipt(output, context, RecommendationValidationOutcome.REFUSE, null, emptyList(), emptyList(), issues, contributions)
        }
        /**
         * associateBy keeps the last evidence item for each id, whereas evaluate groups by id and
         * treats duplicates as ambiguous.
         */
        val evidenceById = context.evidence.associateBy { it.id }
        /**
         * Each calculation goes through compute and never evaluateScenario, so assumption evidence
         * cannot feed a calculation inside a recommendation.
         */
        val calculations = parsed.calculations.map { calculation ->
            compute(calculation, context).also { issues += it.issues }.result
        }
        /**
         * These ids echo the model's own calculation ids, so a calculation counts as present here
         * even when it produced no result.
         */
        val calculationIds = calculations.map { it.calculationId }.toSet()
        parsed.claims.forEach { claim ->
            val cited = claim.evidenceIds.mapNotNull { evidenceById[it] }
            // Example: a claim citing e1 and e9, where only e1 was retrieved, gets this issue, and
            // e1 is still checked below.
            if (cited.size != claim.evidenceIds.size) {
                issues += issue("CLAIM_EVIDENCE_NOT_RETRIEVED", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Claim ${claim.id} cites evidence that was not retrieved.", claim.id)
            }
            // Only claims stated as fact or as a calculated result must rest on factual evidence.
            val factClaim = claim.classification in FACT_CLAIMS
            // For claims that are not fact-like, only the EVIDENCE_NOT_FACTUAL issue is dropped.
            // Scope, retrieval, state, expiry and contradiction issues still apply to their
            // evidence.
            cited.forEach { evidence ->
                issues += evidenceIssues(evidence, context, allowAssumptions = false).filter { factClaim || it.code != "EVIDENCE_NOT_FACTUAL" }
            }
            when (claim.classification) {
                RecommendationClaimClassification.VERIFIED_FACT, RecommendationClaimClassification.USER_SUPPLIED_FACT ->
                    if (claim.evidenceIds.isEmpty()) {
                        // Only an empty id list triggers this. A fact citing only unretrieved ids
                        // is caught by CLAIM_EVIDENCE_NOT_RETRIEVED instead.
                        issues += issue("FACT_WITHOUT_EVIDENCE", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Claim ${claim.id} is stated as fact without evidence.", claim.id)
                    }
                RecommendationClaimClassification.CALCULATED_RESULT -> {
                    // A missing calculationId, an id that matches no calculation, or a calculation
                    // whose computation was withheld all leave deterministicResult null and hold
                    // the recommendation.
                    val calculation = calculations.firstOrNull { it.calculationId == claim.calculationId }
                    if (calculation?.deterministicResult == null) {
                        issues += issue("CALCULATION_NOT_REPRODUCED", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Claim ${claim.id} rests on a calculation the host could not reproduce.", claim.id)
                    }
                }
                else -> Unit
            }
        }
        val claimIds = parsed.claims.map { it.id }
        /**
         * Duplicates are only flagged; the per-claim checks above have already run for each copy.
         */
        if (claimIds.distinct().size != claimIds.size) {
            issues += issue("CLAIM_ID_DUPLICATE", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Claim ids must be unique.")
        }
        (parsed.supportingClaimIds + parsed.riskClaimIds).filterNot { it in claimIds }.forEach {
            // Supporting and risk references must name a claim in this same output; one issue is
            // added for each unknown reference.
            issues += issue("CLAIM_REFERENCE_UNKNOWN", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Referenced claim $it does not exist.", it)
        }
        parsed.claims.mapNotNull { it.calculationId }.filterNot { it in calculationIds }.forEach {
            // A calculated-result claim that names an absent calculation is reported here and also
            // by CALCULATION_NOT_REPRODUCED above.
            issues += issue("CALCULATION_REFERENCE_UNKNOWN", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Referenced calculation $it does not exist.", it)
        }
        /**
         * A null confidence is allowed, and both 0 and 100 are in range.
         */
        if (parsed.confidence != null && parsed.confidence !in 0..100) {
            issues += issue("CONFIDENCE_OUT_OF_RANGE", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Confidence must be between 0 and 100.")
        }
        /**
         * Outcomes rank by their position in SEVERITY, so one REFUSE outweighs any number of
         * holds.
         */
        val worst = issues.maxByOrNull { SEVERITY.indexOf(it.outcome) }?.outcome
        /**
         * With no issues, any listed limitation lowers DELIVER to DELIVER_WITH_LIMITATIONS. When
         * there are issues, limitations do not change the outcome.
         */
        val outcome = worst ?: if (parsed.limitations.isNotEmpty()) RecommendationValidationOutcome.DELIVER_WITH_LIMITATIONS else RecommendationValidationOutcome.DELIVER
        /**
         * The receipt lists each cited evidence item that resolved, once, in the order it was
         * first cited.
         */
        val cited = parsed.claims.flatMap { it.evidenceIds }.distinct().mapNotNull { evidenceById[it] }
        return receipt(output, context, outcome, parsed, calculations, cited, issues, contributions)
    }

    /**
     * Builds the audit record. The hash covers the raw model output before JSON extraction, so it
     * identifies exactly what the model returned. The model's public text is kept only when the
     * outcome permits delivery.
     */
    private fun receipt(
        output: String,
        context: ExecutiveRecommendationContext,
        outcome: RecommendationValidationOutcome,
        parsed: ModelRecommendation?,
        calculations: List<RecommendationCalculationResultDto>,
        evidence: List<RecommendationEvidenceDto>,
        issues: List<RecommendationValidationIssueDto>,
        contributions: List<RecommendationContributionDto>,
    ) = ExecutiveRecommendationValidationDto(
        executiveId = context.issuerExecutiveId,
        tenantId = context.tenantId,
        companyId = context.companyId,
        sourceOutputSha256 = sha256(output),
        contractVersion = "executive-recommendation-v2",
        outcome = outcome,
        permitsDelivery = outcome.permitsDelivery,
        publicText = if (outcome.permitsDelivery) parsed?.publicText.orEmpty()
            else "This advice is held (${outcome.name}) and is not an approved recommendation.",
        claims = parsed?.claims.orEmpty(),
        calculations = calculations,
        evidence = evidence,
        issues = issues.distinct(),
        contributions = contributions,
        action = parsed?.action,
        nextAction = parsed?.nextAction,
        confidence = parsed?.confidence,
        supportingClaimIds = parsed?.supportingClaimIds.orEmpty(),
        riskClaimIds = parsed?.riskClaimIds.orEmpty(),
        limitations = parsed?.limitations.orEmpty(),
        model = context.model,
        modelUseRisk = context.modelUseRisk,
        validatedAt = context.now,
    )

    /**
     * Checks each input against its single cited evidence item, checks currencies across inputs,
     * and computes the formula only if nothing so far blocks delivery. allowAssumptions is passed
     * on to evidenceIssues, so a scenario may rest on ASSUMPTION evidence.
     */
    private fun evaluate(
        calculation: RecommendationCalculationDto,
        context: ExecutiveRecommendationContext,
        allowAssumptions: Boolean,
    ): Evaluation {
        val issues = mutableListOf<RecommendationValidationIssueDto>()
        // groupBy is used instead of associateBy so that two retrieved items sharing one id are
        // seen and rejected as ambiguous.
        val evidenceById = context.evidence.groupBy { it.id }
        // Duplicate names would collapse in the values map built later, where the last value wins.
        if (calculation.inputs.map { it.name }.distinct().size != calculation.inputs.size) {
            issues += issue("INPUT_NAME_DUPLICATE", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Input names must be unique.", calculation.id)
        }
        calculation.inputs.forEach { input ->
            val matches = evidenceById[input.evidenceId].orEmpty()
            val evidence = matches.singleOrNull()
            if (evidence == null) {
                val code = if (matches.isEmpty()) "INPUT_EVIDENCE_NOT_RETRIEVED" else "INPUT_EVIDENCE_AMBIGUOUS"
                issues += issue(code, RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Input ${input.name} has no single retrieved source.", input.evidenceId)
                // The remaining checks for this input need its evidence, so they are skipped; the
                // blocking issue already prevents computation.
                return@forEach
            }
            issues += evidenceIssues(evidence, context, allowAssumptions)
            // Values compare numerically: "1.50" and "1.5" match because compareTo ignores scale,
            // while equals would not.
            val stated = input.value?.toBigDecimalOrNull()
            val sourced = evidence.value?.toBigDecimalOrNull()
            // A missing or non-numeric value on either side holds for evidence. Two numeric values
            // that differ count as an invalid calculation.
            if (stated == null || sourced == null) {
                issues += issue("INPUT_VALUE_UNKNOWN", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Input ${input.name} has no numeric sourced value.", input.evidenceId)
            } else if (stated.compareTo(sourced) != 0) {
                issues += issue("INPUT_VALUE_MISMATCH", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Input ${input.name} differs from its source.", input.evidenceId)
            }
            // Units compare in canonical form. Example: "Currency / Month" and "money per month"
            // both become "money/month". Evidence with no unit never matches.
            if (evidence.unit == null || canonicalUnit(evidence.unit!!) != canonicalUnit(input.unit)) {
                issues += issue("INPUT_UNIT_MISMATCH", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Input ${input.name} does not carry its source's unit.", input.evidenceId)
            }
            // Currencies compare exactly, null included: both absent is a match, but only one
            // absent is not.
            if (input.currency != evidence.currency) {
                issues += issue("INPUT_CURRENCY_MISMATCH", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Input ${input.name} does not carry its source's currency.", input.evidenceId)
            }
        }
        // Only inputs whose canonical unit starts with money and that name a currency are grouped.
        // Example: EUR and GBP inputs make two groups and block the calculation, while a money
        // input with no currency is left out.
        val moneyInputs = calculation.inputs.filter { canonicalUnit(it.unit).startsWith("money") && it.currency != null }
        val byCurrency = moneyInputs.groupBy { it.currency!! }
        if (byCurrency.size > 1) {
            issues += issue("MIXED_CURRENCY", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Inputs mix currencies and no exchange rate was supplied.", calculation.id)
        }
        var result: String? = null
        // Computation runs only when no issue recorded so far has an outcome that forbids
        // delivery.
        if (issues.none { !it.outcome.permitsDelivery }) {
            try {
                val values = calculation.inputs.associate { it.name to BigDecimal(it.value!!) }
                // Scale is clamped to 0..12 and rounded half up. Example: 10 / 3 at scale 2 gives
                // "3.33"; a scale of -1 is treated as 0 and gives "3". toPlainString avoids
                // exponent notation.
                result = Formula(calculation.formula, values).evaluate()
                    .setScale(calculation.scale.coerceIn(0, 12), RoundingMode.HALF_UP).toPlainString()
            } catch (failure: FormulaException) {
                // A parse failure, an unknown name or a division by zero leaves result null and is
                // recorded under the parser's own code.
                issues += issue(failure.code, RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, failure.message ?: failure.code, calculation.id)
            }
        }
        val stated = calculation.statedResult
        // The comparison is numeric, so a stated "3.330" matches a recomputed "3.33". A stated
        // result that is not a number also counts as a mismatch, because the null comparison is
        // not 0. No check is made when nothing was computed.
        if (result != null && stated != null && stated.toBigDecimalOrNull()?.compareTo(BigDecimal(result)) != 0) {
            issues += issue("STATED_RESULT_MISMATCH", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "The stated result differs from the recomputed result $result.", calculation.id)
        }
        // The result currency is the declared one, otherwise the only input currency. Non-money
        // results carry none, and with mixed currencies and no declared currency it stays null.
        val money = canonicalUnit(calculation.resultUnit).startsWith("money")
        return Evaluation(
            RecommendationCalculationResultDto(
                calculationId = calculation.id,
                inputs = calculation.inputs,
                formula = calculation.formula,
                deterministicResult = result,
                statedResult = stated,
                unit = calculation.resultUnit,
                currency = if (money) calculation.resultCurrency ?: byCurrency.keys.singleOrNull() else null,
                mixedCurrencyTotals = if (byCurrency.size > 1) byCurrency else emptyMap(),
                kind = calculation.kind,
            ),
            issues.distinct(),
        )
    }

    /**
     * Collects every problem with one evidence item rather than stopping at the first, so one item
     * can yield several issues. An out-of-scope item alone refuses the output.
     */
    private fun evidenceIssues(
        evidence: RecommendationEvidenceDto,
        context: ExecutiveRecommendationContext,
        allowAssumptions: Boolean,
    ): List<RecommendationValidationIssueDto> = buildList {
        val id = evidence.id
        if (evidence.tenantId != context.tenantId || evidence.companyId != context.companyId) {
            add(issue("EVIDENCE_OUT_OF_SCOPE", RecommendationValidationOutcome.REFUSE, "Evidence $id belongs to another tenant or company.", id))
        }
        if (evidence.retrievalStatus != RecommendationRetrievalStatus.RETRIEVED) {
            add(issue("EVIDENCE_NOT_RETRIEVED", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Evidence $id was ${evidence.retrievalStatus}.", id))
        }
        if (evidence.state != RecommendationEvidenceState.COMPLETE) {
            // The issue code is built from the state's name, so each non-complete state gets its
            // own code.
            add(issue("EVIDENCE_${evidence.state}", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Evidence $id is ${evidence.state}.", id))
        }
        // Evidence counts as expired only when validUntil is strictly before now; evidence with no
        // validUntil never expires here.
        evidence.validUntil?.let { if (it < context.now) add(issue("EVIDENCE_EXPIRED", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Evidence $id expired at $it.", id)) }
        if (evidence.contradictoryEvidenceIds.isNotEmpty()) {
            add(issue("EVIDENCE_CONTRADICTED", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Evidence $id is contradicted by ${evidence.contradictoryEvidenceIds.joinToString()}.", id))
        }
        // ESTIMATE evidence counts as factual here even though ESTIMATE is not in FACT_CLAIMS.
        // ASSUMPTION counts only in scenario evaluation.
        val factual = evidence.classification in FACTUAL ||
            (allowAssumptions && evidence.classification == RecommendationClaimClassification.ASSUMPTION)
        if (!factual) {
            add(issue("EVIDENCE_NOT_FACTUAL", RecommendationValidationOutcome.HOLD_FOR_EVIDENCE, "Evidence $id is ${evidence.classification}, not a sourced fact.", id))
        }
    }

    private fun issue(code: String, outcome: RecommendationValidationOutcome, message: String, targetId: String? = null) =
        RecommendationValidationIssueDto(code = code, outcome = outcome, message = message, targetId = targetId)

    /** Takes the outermost JSON object, so a model's surrounding prose or code fence is ignored. */
    private fun extractJson(output: String): String {
        val start = output.indexOf('{')
        val end = output.lastIndexOf('}')
        // Example: "Sure: {...} Thanks" yields "{...}". If there is no '{', or the last '}' comes
        // before the first '{', the whole output is decoded as it stands.
        return if (start in 0 until end) output.substring(start, end + 1) else output
    }

    /**
     * Declares only the fields validate reads. Defaults let a partial object parse, so a missing
     * publicText becomes empty and the output is refused.
     */
    @Serializable
    private data class ModelRecommendation(
        val publicText: String = "",
        val claims: List<RecommendationClaimDto> = emptyList(),
        val calculations: List<RecommendationCalculationDto> = emptyList(),
        val action: ExecutiveRecommendationValidationDto.Action? = null,
        val nextAction: ExecutiveRecommendationValidationDto.Action? = null,
        val confidence: Int? = null,
        val supportingClaimIds: List<String> = emptyList(),
        val riskClaimIds: List<String> = emptyList(),
        val limitations: List<String> = emptyList(),
    )

    /**
     * Carries an issue code so that evaluate can report parser failures under their own codes.
     */
    private class FormulaException(val code: String, message: String) : IllegalArgumentException(message)

    /** Recursive-descent arithmetic over named inputs: + - * / parentheses, unary minus, decimal literals. */
    private class Formula(private val text: String, private val values: Map<String, BigDecimal>) {
        /**
         * Cursor into text shared by all parsing methods; pos is never reset, so each Formula is
         * evaluated once.
         */
        private var pos = 0

        fun evaluate(): BigDecimal {
            val value = sum()
            skip()
            // Only whitespace may remain after the top-level sum. Example: "a b" parses a, stops
            // at b and fails here.
            if (pos != text.length) throw FormulaException("FORMULA_INVALID", "Unexpected '${text[pos]}' in formula.")
            return value
        }

        /**
         * Left-associative: a - b - c is (a - b) - c, because each loop turn folds the next
         * product into value. Calling product first makes * and / bind tighter than + and -.
         */
        private fun sum(): BigDecimal {
            var value = product()
            while (true) {
                skip()
                value = when (peek()) {
                    '+' -> { pos++; value.add(product()) }
                    '-' -> { pos++; value.subtract(product()) }
                    else -> return value
                }
            }
        }

        private fun product(): BigDecimal {
            var value = unary()
            while (true) {
                skip()
                value = when (peek()) {
                    '*' -> { pos++; value.multiply(unary()) }
                    '/' -> {
                        pos++
                        val divisor = unary()
                        // The check comes before dividing, so a zero divisor becomes a formula
                        // issue instead of an ArithmeticException.
                        if (divisor.signum() == 0) throw FormulaException("FORMULA_DIVISION_BY_ZERO", "The formula divides by zero.")
                        // DECIMAL128 keeps 34 significant digits, so a quotient that never ends,
                        // such as 1/3, does not throw; the requested scale is applied later in
                        // evaluate.
                        value.divide(divisor, MathContext.DECIMAL128)
                    }
                    else -> return value
                }
            }
        }

        private fun unary(): BigDecimal {
            skip()
            // Unary minus recurses, so --a is a. A parenthesised part restarts at sum, so it is
            // fully evaluated before the surrounding operator.
            if (peek() == '-') { pos++; return unary().negate() }
            if (peek() == '(') {
                pos++
                val value = sum()
                skip()
                if (peek() != ')') throw FormulaException("FORMULA_INVALID", "Unbalanced parentheses in formula.")
                pos++
                return value
            }
            val start = pos
            // Names start with a letter or underscore, continue with letters, digits or
            // underscores, and must match an input name exactly.
            if (peek()?.let { it.isLetter() || it == '_' } == true) {
                while (peek()?.let { it.isLetterOrDigit() || it == '_' } == true) pos++
                val name = text.substring(start, pos)
                return values[name] ?: throw FormulaException("FORMULA_UNKNOWN_INPUT", "The formula names an undeclared input $name.")
            }
            // Otherwise a run of digits and dots is read. A malformed run such as "1.2.3", or an
            // empty run such as a leading "*", fails toBigDecimalOrNull.
            while (peek()?.let { it.isDigit() || it == '.' } == true) pos++
            return text.substring(start, pos).toBigDecimalOrNull()
                ?: throw FormulaException("FORMULA_INVALID", "The formula is not well formed.")
        }

        private fun peek(): Char? = text.getOrNull(pos)

        private fun skip() {
            while (peek()?.isWhitespace() == true) pos++
        }
    }

    companion object {
        /**
         * Lenient parsing accepts relaxed JSON such as unquoted keys, and unknown keys are
         * ignored.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        private val FACTUAL = setOf(
            RecommendationClaimClassification.VERIFIED_FACT,
            RecommendationClaimClassification.USER_SUPPLIED_FACT,
            RecommendationClaimClassification.CALCULATED_RESULT,
            RecommendationClaimClassification.ESTIMATE,
        )

        /**
         * Claim classifications whose cited evidence must be factual. ESTIMATE is absent, so an
         * estimate claim may cite assumption evidence.
         */
        private val FACT_CLAIMS = setOf(
            RecommendationClaimClassification.VERIFIED_FACT,
            RecommendationClaimClassification.USER_SUPPLIED_FACT,
            RecommendationClaimClassification.CALCULATED_RESULT,
        )

        /** Least to most severe; the worst issue decides the outcome. */
        private val SEVERITY = listOf(
            RecommendationValidationOutcome.DELIVER,
            RecommendationValidationOutcome.DELIVER_WITH_LIMITATIONS,
            RecommendationValidationOutcome.HOLD_FOR_EVIDENCE,
            RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
            RecommendationValidationOutcome.ESCALATE,
            RecommendationValidationOutcome.REFUSE,
        )

        /** Lowercase hex SHA-256 of the UTF-8 text. */
        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** Unit text in comparable form: trimmed, lowercase, "currency" read as "money", "per" as "/". */
        fun canonicalUnit(unit: String): String =
            unit.trim().lowercase()
                .replace(Regex("\\s*/\\s*|\\s+per\\s+"), "/")
                .replace("currency", "money")
                .replace("percent", "%")
    }
}
