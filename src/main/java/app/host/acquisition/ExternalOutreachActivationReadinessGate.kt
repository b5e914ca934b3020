/*
 * Turns a caller-supplied snapshot of per-condition states into a readiness report, and renders
 * that report as text, keeping no state between calls. The caller fills ActivationEvidence, where
 * any field left unset stays NOT_STARTED, and passes it to evaluate. Evaluate pairs each field
 * with its condition in a fixed-order map, then derives the blocking list, the satisfied count and
 * the ready flag. Render takes the report that evaluate returns and prints it, so evaluate must
 * run first.
 */
package app.host.acquisition

import app.shared.domain.ConditionState
import app.shared.domain.ExternalOutreachActivationCondition

/**
 * External Outreach Activation Readiness evaluator.
 *
 * Pure-deterministic surface that, given a [ActivationEvidence] snapshot,
 * projects the [ConditionState] for every activation condition and
 * the overall readiness status.
 *
 * The gate never marks a condition satisfied by itself; every state
 * comes from the supplied evidence.
 */
object ExternalOutreachActivationReadinessGate {

    /** Evidence per activation condition; every condition defaults to NOT_STARTED. */
    data class ActivationEvidence(
        val operatorControlledTestMailboxReachable: ConditionState = ConditionState.NOT_STARTED,
        val verpexSmtpImapRuntimeProven: ConditionState = ConditionState.NOT_STARTED,
        val domainDkimDmarcSpfAuthenticated: ConditionState = ConditionState.NOT_STARTED,
        val multipartAlternativeRendered: ConditionState = ConditionState.NOT_STARTED,
        val commercialStylingApplied: ConditionState = ConditionState.NOT_STARTED,
        val standardHyphenStyleEnforced: ConditionState = ConditionState.NOT_STARTED,
        val nzUemaLegalFrameworkStatusVerified: ConditionState = ConditionState.NOT_STARTED,
        val perProspectConsentBasisDocumented: ConditionState = ConditionState.NOT_STARTED,
        val unsubscribeOneClickEnforced: ConditionState = ConditionState.NOT_STARTED,
        val dncListHonoured: ConditionState = ConditionState.NOT_STARTED,
        val jurisdictionRulesVerified: ConditionState = ConditionState.NOT_STARTED,
        val claimsValidationProven: ConditionState = ConditionState.NOT_STARTED,
        val missionFidelityGateProven: ConditionState = ConditionState.NOT_STARTED,
        val actionGatewayDenialsRecord: ConditionState = ConditionState.NOT_STARTED,
        val freezeLiftRequiresOperatorReEnable: ConditionState = ConditionState.NOT_STARTED,
        val securityRegressionTestsPassing: ConditionState = ConditionState.NOT_STARTED,
        val fullRegressionPassing: ConditionState = ConditionState.NOT_STARTED,
        val outreachIntentDossiersPersisted: ConditionState = ConditionState.NOT_STARTED,
        val controlCenterReadModelProven: ConditionState = ConditionState.NOT_STARTED,
        val noFabricatedMarketResponse: ConditionState = ConditionState.NOT_STARTED,
    )

    /** Result of evaluating an [ActivationEvidence] snapshot. */
    data class ActivationReadinessReport(
        val ready: Boolean,
        val states: Map<ExternalOutreachActivationCondition, ConditionState>,
        val blocking: List<ExternalOutreachActivationCondition>,
        val readyCount: Int,
        val totalCount: Int = 20,
    ) {
        // Computed once at construction from ready, so a report whose ready is true renders READY
        // and any other report renders NOT_READY.
        val status: String = if (ready) "READY" else "NOT_READY"

        /** True iff no condition is NOT_STARTED. */
        val allSourcePresentOrBetter: Boolean =
            states.values.all { it != ConditionState.NOT_STARTED }
    }

    /**
     * Pure function of its argument: equal evidence always yields equal reports, and readiness
     * rests only on each state's isSatisfied.
     */
    fun evaluate(evidence: ActivationEvidence): ActivationReadinessReport {
        // A linkedMapOf keeps insertion order, which fixes the order of the blocking list and of
        // the rendered state list; the pairing below alone decides which evidence field feeds
        // which condition.
        val states: Map<ExternalOutreachActivationCondition, ConditionState> = linkedMapOf(
            ExternalOutreachActivationCondition.OPERATOR_CONTROLLED_TEST_MAILBOX_REACHABLE to evidence.operatorControlledTestMailboxReachable,
            ExternalOutreachActivationCondition.VERPLEX_SMTP_IMAP_RUNTIME_PROVEN to evidence.verpexSmtpImapRuntimeProven,
            ExternalOutreachActivationCondition.DOMAIN_DKIM_DMARC_SPF_AUTHENTICATED to evidence.domainDkimDmarcSpfAuthenticated,
            ExternalOutreachActivationCondition.MULTIPART_ALTERNATIVE_RENDERED to evidence.multipartAlternativeRendered,
            ExternalOutreachActivationCondition.COMMERCIAL_STYLING_APPLIED to evidence.commercialStylingApplied,
            ExternalOutreachActivationCondition.STANDARD_HYPHEN_STYLE_ENFORCED to evidence.standardHyphenStyleEnforced,
            ExternalOutreachActivationCondition.NZ_UEMA_LEGAL_FRAMEWORK_VERIFIED to evidence.nzUemaLegalFrameworkStatusVerified,
            ExternalOutreachActivationCondition.PER_PROSPECT_CONSENT_BASIS_DOCUMENTED to evidence.perProspectConsentBasisDocumented,
            ExternalOutreachActivationCondition.UNSUBSCRIBE_ONE_CLICK_ENFORCED to evidence.unsubscribeOneClickEnforced,
            ExternalOutreachActivationCondition.DNC_LIST_HONOURED to evidence.dncListHonoured,
            ExternalOutreachActivationCondition.JURISDICTION_RULES_VERIFIED to evidence.jurisdictionRulesVerified,
            ExternalOutreachActivationCondition.CLAIMS_VALIDATION_PROVEN to evidence.claimsValidationProven,
            ExternalOutreachActivationCondition.MISSION_FIDELITY_GATE_PROVEN to evidence.missionFidelityGateProven,
            ExternalOutreachActivationCondition.P44B_REPORT_AND_ACTION_GATE_USE_SAME_EFFECTIVE_AUTHORITY to evidence.actionGatewayDenialsRecord,
            ExternalOutreachActivationCondition.FREEZE_LIFT_REQUIRES_OPERATOR_RE_ENABLE to evidence.freezeLiftRequiresOperatorReEnable,
            ExternalOutreachActivationCondition.SECURITY_REGRESSION_TESTS_PASSING to evidence.securityRegressionTestsPassing,
            ExternalOutreachActivationCondition.FULL_REGRESSION_PASSING to evidence.fullRegressionPassing,
            ExternalOutreachActivationCondition.OUTREACH_INTENT_DOSSIERS_PERSISTED to evidence.outreachIntentDossiersPersisted,
            ExternalOutreachActivationCondition.CONTROL_CENTER_READ_MODEL_PROVEN to evidence.controlCenterReadModelProven,
            ExternalOutreachActivationCondition.NO_FABRICATED_MARKET_RESPONSE to evidence.noFabricatedMarketResponse,
        )
        // Keeps the unsatisfied conditions in map order; isSatisfied is the only test applied, so
        // every ConditionState it rejects blocks equally.
        val blocking = states.filterValues { !it.isSatisfied }.keys.toList()
        // Counts the complement of blocking, so readyCount plus blocking.size is always 20; for
        // example, 18 satisfied states leave two blocking conditions and a readyCount of 18.
        val readyCount = states.values.count { it.isSatisfied }
        // Ready only when all 20 states are satisfied; a single unsatisfied state makes the report
        // NOT_READY.
        val ready = blocking.isEmpty()
        // totalCount is not passed here, so it keeps its default of 20, which equals the number of
        // pairs built above.
        return ActivationReadinessReport(
            ready = ready,
            states = states,
            blocking = blocking,
            readyCount = readyCount,
        )
    }

    /** Render the report as a stable, operator-readable text block. */
    fun render(report: ActivationReadinessReport): String {
        val sb = StringBuilder()
        // The header lines come first; in the 18-satisfied example they read NOT_READY and
        // READY_COUNT = 18/20.
        sb.appendLine("EXTERNAL_OUTREACH_ACTIVATION_READINESS = ${report.status}")
        sb.appendLine("READY_COUNT = ${report.readyCount}/${report.totalCount}")
        // The BLOCKING_CONDITIONS section is left out entirely when nothing blocks, so a ready
        // report renders only the header and the full state list.
        if (report.blocking.isNotEmpty()) {
            sb.appendLine("BLOCKING_CONDITIONS:")
            // Each blocking condition is shown with its state looked up from report.states; for a
            // report built by evaluate, every blocking key is present in that map.
            report.blocking.forEach { c ->
                sb.appendLine("  - ${c.name} (${report.states[c]})")
            }
        }
        // The full list always follows in the map's insertion order, so blocking conditions appear
        // here a second time alongside the satisfied ones.
        sb.appendLine("CONDITION_STATES:")
        // Each state is printed through its string form.
        report.states.forEach { (c, s) ->
            sb.appendLine("  - ${c.name}: $s")
        }
        // Every line, the last one included, ends with the line separator that appendLine adds.
        return sb.toString()
    }
}
