package app.host.executive.richoutput

import app.host.executive.ExecutiveRecommendationContext
import app.host.executive.ExecutiveRecommendationValidator
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationValidationIssueDto

import java.math.BigDecimal

/**
 * Scenario recalculation for rich executive data.
 *
 * A named "what if" changes assumption inputs on an already-validated, deliverable baseline,
 * and the calculation is re-run under the baseline's own formula.
 *
 * The recalculator never computes anything itself. It (a) re-derives the baseline through
 * [ExecutiveRecommendationValidator] using the baseline calculation and the baseline evidence,
 * and refuses to proceed unless that reproduces the baseline's deterministic result; (b)
 * substitutes the requested assumptions into a fresh calculation; and (c) has the same
 * validator evaluate the scenario. A non-computable scenario is a rejection, never a
 * fabricated number.
 *
 * A successful scenario keeps the two results visibly distinct: the recalculated result is a
 * *hypothesis* labelled as a what-if, and the baseline-vs-scenario delta is a second
 * hypothesis. Each assumption is registered as its own evidence record so the whole scenario
 * path is auditable. The baseline itself is never mutated.
 */
class ExecutiveScenarioRecalculator(
    private val validator: ExecutiveRecommendationValidator = ExecutiveRecommendationValidator()
) {
    /**
     * Runs every gate in a fixed order and returns a Rejected outcome with one code at the first
     * failure, so later checks can rely on earlier ones. Request shape comes first, then
     * deliverability and clock, then baseline identity and reproduction, then identifier checks,
     * and only then the scenario evaluation.
     */
    fun recalculate(request: ScenarioRequest): ScenarioOutcome {
        // Shape checks run before any baseline content is read, so an unknown input name or a
        // malformed value never reaches the lookups below.
        shapeError(request)?.let { return rejected(it) }
        val baseline = request.baseline
        if (!baseline.permitsDelivery) return rejected("BASELINE_NOT_DELIVERABLE")
        // A request clock earlier than the baseline's validation time is refused, so a scenario
        // can never appear to be computed before its own baseline.
        if (request.now < baseline.validatedAt) return rejected("CLOCK_BEFORE_BASELINE")

        // singleOrNull returns null for both zero and several receipts with this id, so a
        // duplicated receipt id is rejected as BASELINE_MISMATCH rather than picked arbitrarily.
        val receipt = baseline.calculations
            .singleOrNull { it.calculationId == request.baselineCalculation.id }
        val baselineResult = receipt?.deterministicResult
        // The supplied calculation must agree with the recorded receipt on formula, inputs, unit,
        // currency and kind; a receipt without a deterministic result is also a mismatch.
        if (receipt == null || baselineResult == null || !matches(receipt, request.baselineCalculation)) {
            return rejected("BASELINE_MISMATCH")
        }
        // Exactly one CALCULATED_RESULT claim must point at the calculation, because its id
        // becomes the subject that both hypothesis records refer back to.
        val baselineClaim = baseline.claims.singleOrNull {
            it.calculationId == request.baselineCalculation.id &&
                it.classification == RecommendationClaimClassification.CALCULATED_RESULT
        } ?: return rejected("BASELINE_CLAIM_MISSING")

        // Recompute the baseline from its calculation and evidence and confirm it reproduces the
        // recorded result before any scenario is layered on top of it.
        val baselineProbe = validator.evaluateScenario(
            request.baselineCalculation.copy(resultCurrency = null),
            context(request, baseline.evidence)
        )
        // The comparison is on the result strings, so "1.5" and "1.50" count as different and the
        // baseline is refused.
        if (baselineProbe.result.deterministicResult != baselineResult) {
            return rejected("BASELINE_NOT_REPRODUCED", baselineProbe.issues)
        }

        // Uses the earliest validUntil among the evidence behind the baseline inputs; inputs with
        // no matching evidence or no expiry are skipped, and the result is null when none remain.
        // Every new record inherits it, so a scenario never outlives its baseline data.
        val validUntil = request.baselineCalculation.inputs
            .mapNotNull { baseline.evidence.associateBy { evidence -> evidence.id }[it.evidenceId]?.validUntil }
            .minOrNull()
        // Produces one ASSUMPTION record per requested assumption, in request order.
        val assumptionEvidence = request.assumptions.map { assumption ->
            val original = request.baselineCalculation.inputs
                .single { it.name == assumption.inputName }
            // The statement records both the new and the replaced value, and unit and currency are
            // copied from the replaced input so the assumption is expressed in that input's terms.
            RecommendationEvidenceDto(
                id = assumptionId(request, assumption.inputName),
                tenantId = baseline.tenantId,
                companyId = baseline.companyId,
                sourceType = ASSUMPTION_SOURCE,
                sourceVersion = "scenario-${request.scenarioId}",
                sourceTimestamp = request.now,
                classification = RecommendationClaimClassification.ASSUMPTION,
                state = RecommendationEvidenceState.COMPLETE,
                retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
                statement = "Scenario assumption, not a fact: ${assumption.inputName} is set to " +
                    "${assumption.value} instead of ${original.value ?: "an unknown value"}. " +
                    "Rationale: ${assumption.rationale}",
                subject = assumption.inputName,
                value = assumption.value,
                unit = original.unit,
                currency = original.currency,
                validUntil = validUntil
            )
        }

        val baselineClaimId = baselineClaim.id
        // With scenarioId "q3" and baseline calculation "margin", the ids are "what-if:q3:margin"
        // and "what-if:q3:margin:delta".
        val scenarioResultEvidenceId = "what-if:${request.scenarioId}:${request.baselineCalculation.id}"
        val deltaEvidenceId = "$scenarioResultEvidenceId:delta"
        val newIds = assumptionEvidence.map { it.id } + scenarioResultEvidenceId + deltaEvidenceId
        // The scenario id is capped at 32 characters, but a composed id also carries the
        // calculation id or the input name, so a long one can exceed IDENTIFIER's 128 characters
        // and is rejected here.
        if (newIds.any { !IDENTIFIER.matches(it) }) return rejected("SCENARIO_IDENTIFIER_INVALID")
        // New ids must not reuse any baseline evidence id and must not repeat among themselves, so
        // each scenario record can be addressed on its own.
        if (newIds.any { baseline.evidence.any { evidence -> evidence.id == it } } || newIds.distinct().size != newIds.size) {
            return rejected("SCENARIO_ID_COLLISION")
        }

        // Keys are unique because shapeError rejected duplicate input names.
        val assumptionsByInput = request.assumptions.associateBy { it.inputName }
        val calculationId = "${request.scenarioId}:${request.baselineCalculation.id}"
        // Only the id, the assumed inputs and the currency change; untouched inputs keep their
        // value and evidence id. resultCurrency is cleared exactly as in the baseline probe, so
        // both runs are evaluated the same way.
        val scenarioCalculation = request.baselineCalculation.copy(
            id = calculationId,
            inputs = request.baselineCalculation.inputs.map { input ->
                assumptionsByInput[input.name]?.let {
                    input.copy(
                        value = it.value,
                        evidenceId = assumptionId(request, input.name)
                    )
                } ?: input
            },
            resultCurrency = null
        )
        // The evidence list adds the assumption records so the rewritten evidenceIds resolve;
        // baseline evidence stays available for the unchanged inputs.
        val scenarioEvaluation = validator.evaluateScenario(
            scenarioCalculation,
            context(
                request,
                evidence = baseline.evidence + assumptionEvidence
            )
        )
        // A null result means the validator could not compute the scenario; its issues are passed
        // through instead of inventing a number.
        val scenarioResult = scenarioEvaluation.result.deterministicResult
            ?: return rejected("SCENARIO_NOT_COMPUTABLE", scenarioEvaluation.issues)
        // toPlainString avoids exponent notation; for example, a scenario of 2.0 against a
        // baseline of 3.25 gives "-1.25".
        val delta = BigDecimal(scenarioResult).subtract(BigDecimal(baselineResult)).toPlainString()
        // The computed BigDecimal delta keeps operator scale (0.50 from 1.75 - 1.25); a result or
        // delta that RICH_DATA_DECIMAL does not admit is rejected rather than normalised.
        if (!RICH_DATA_DECIMAL.matches(scenarioResult) ||
            !RICH_DATA_DECIMAL.matches(baselineResult) ||
            !RICH_DATA_DECIMAL.matches(delta)
        ) {
            return rejected("SCENARIO_RESULT_NOT_REPRESENTABLE")
        }
        // An enum name such as NET_CHANGE becomes "net change" for the human-readable statements.
        val kind = request.baselineCalculation.kind.name.lowercase().replace('_', ' ')
        // The statements show the currency when the receipt has one and otherwise the unit, while
        // the record fields keep both separately.
        val resultUnit = receipt.currency ?: receipt.unit
        // The HYPOTHESIS classification and the baseline claim id as subject tie the what-if
        // result to the claim it varies, without touching that claim.
        val scenarioResultEvidence = RecommendationEvidenceDto(
            id = scenarioResultEvidenceId,
            tenantId = baseline.tenantId,
            companyId = baseline.companyId,
            sourceType = RECALCULATION_SOURCE,
            sourceVersion = "scenario-${request.scenarioId}",
            sourceTimestamp = request.now,
            classification = RecommendationClaimClassification.HYPOTHESIS,
            state = RecommendationEvidenceState.COMPLETE,
            retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
            statement = "What-if result, not a fact: $kind is $scenarioResult $resultUnit " +
                "under scenario ${request.label}.",
            subject = baselineClaimId,
            value = scenarioResult,
            unit = receipt.unit,
            currency = receipt.currency,
            validUntil = validUntil
        )
        // The delta copies every field of the result record except id, statement, subject and
        // value, so source, timestamp, classification and expiry stay identical.
        val deltaEvidence = scenarioResultEvidence.copy(
            id = deltaEvidenceId,
            statement = "What-if change, not a fact: $kind moves by $delta $resultUnit against the " +
                "baseline of $baselineResult under scenario ${request.label}.",
            subject = "$baselineClaimId.delta",
            value = delta
        )
        // scenarioCalculation is the validator's own result record for the scenario, returned next
        // to the plain strings.
        return ScenarioOutcome.Computed(
            scenarioId = request.scenarioId,
            label = request.label,
            baselineCalculationId = request.baselineCalculation.id,
            computedAt = request.now,
            baselineResult = baselineResult,
            scenarioResult = scenarioResult,
            deltaResult = delta,
            assumptionEvidence = assumptionEvidence,
            resultEvidence = scenarioResultEvidence,
            deltaEvidence = deltaEvidence,
            scenarioCalculation = scenarioEvaluation.result
        )
    }

    /**
     * Returns the first failing code, or null when the request is well formed; the checks run in a
     * fixed order, so a request with several faults reports only the first.
     */
    private fun shapeError(request: ScenarioRequest): String? {
        val calculation = request.baselineCalculation
        val inputNames = calculation.inputs.map { it.name }.toSet()
        if (!SCENARIO_ID.matches(request.scenarioId)) return "SCENARIO_ID_INVALID"
        // A label must be non-blank, at most 120 characters and free of control characters,
        // because it is embedded verbatim in evidence statements.
        if (request.label.isBlank() || request.label.length > MAX_LABEL || request.label.any(Char::isISOControl)) {
            return "SCENARIO_LABEL_INVALID"
        }
        // Between one and eight assumptions are allowed.
        if (request.assumptions.isEmpty() || request.assumptions.size > MAX_ASSUMPTIONS) {
            return "SCENARIO_ASSUMPTION_COUNT_INVALID"
        }
        if (request.assumptions.map { it.inputName }.distinct().size != request.assumptions.size) {
            return "SCENARIO_ASSUMPTION_DUPLICATE"
        }
        if (request.assumptions.any { it.inputName !in inputNames }) return "SCENARIO_ASSUMPTION_UNKNOWN_INPUT"
        if (request.assumptions.any { !RICH_DATA_DECIMAL.matches(it.value) }) return "SCENARIO_ASSUMPTION_VALUE_INVALID"
        // Rationales follow the label rules with a 240-character limit, since they are also copied
        // into the statements.
        if (request.assumptions.any { it.rationale.isBlank() || it.rationale.length > MAX_RATIONALE || it.rationale.any(Char::isISOControl) }) {
            return "SCENARIO_RATIONALE_INVALID"
        }
        return null
    }

    /**
     * The currency expectation depends on the unit: for a unit outside MONEY_UNITS, such as
     * "percent", the receipt must carry no currency whatever resultCurrency holds.
     */
    private fun matches(receipt: RecommendationCalculationResultDto, calculation: RecommendationCalculationDto): Boolean {
        if (receipt.formula != calculation.formula ||
            receipt.inputs != calculation.inputs ||
            receipt.unit != calculation.resultUnit ||
            receipt.currency != (if (calculation.resultUnit in MONEY_UNITS) calculation.resultCurrency else null) ||
            receipt.kind != calculation.kind
        ) {
            return false
        }
        return true
    }

    /**
     * Everything except the clock and the evidence list comes from the baseline, so the probe and
     * the scenario are judged under the same issuer, tenant, model and model-use risk.
     */
    private fun context(
        request: ScenarioRequest,
        evidence: List<RecommendationEvidenceDto>
    ) = ExecutiveRecommendationContext(
        issuerExecutiveId = request.baseline.executiveId,
        tenantId = request.baseline.tenantId,
        companyId = request.baseline.companyId,
        model = request.baseline.model,
        modelUseRisk = request.baseline.modelUseRisk,
        now = request.now,
        evidence = evidence
    )

    /**
     * Used both when building assumption evidence and when rewriting inputs, so the two always
     * agree on the id.
     */
    private fun assumptionId(request: ScenarioRequest, inputName: String) =
        "assumption:${request.scenarioId}:$inputName"

    private fun rejected(
        code: String,
        issues: List<RecommendationValidationIssueDto> = emptyList()
    ) = ScenarioOutcome.Rejected(code, issues)

    private companion object {
        const val ASSUMPTION_SOURCE = "EXECUTIVE_SCENARIO_ASSUMPTION"
        const val RECALCULATION_SOURCE = "EXECUTIVE_SCENARIO_RECALCULATION"
        private const val MAX_ASSUMPTIONS = 8
        private const val MAX_LABEL = 120
        private const val MAX_RATIONALE = 240
        // Scenario ids are limited to 1–32 characters; composed ids may reach 128 under
        // IDENTIFIER.
        private val SCENARIO_ID = Regex("[A-Za-z0-9_.:-]{1,32}")
        private val IDENTIFIER = Regex("[A-Za-z0-9_.:-]{1,128}")
        // Unit names are matched exactly, case included.
        private val MONEY_UNITS = setOf("money", "currency", "money/month", "currency/month")
    }
}
