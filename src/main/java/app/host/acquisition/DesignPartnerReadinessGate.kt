package app.host.acquisition

import app.shared.domain.IndependenceClassification
import app.shared.domain.OutreachStatus
import app.shared.domain.PipelineStage
import app.shared.domain.Prospect
import app.shared.domain.QualificationStatus

/**
 * Design Partner Readiness Gate.
 *
 * Determines whether a qualified, responsive prospect may be converted to a Design
 * Partner candidate and handed to P44.
 *
 * The 7 conditions:
 *   1. Identified real external company
 *   2. Identified authorised representative
 *   3. Qualification passed
 *   4. Design Partner intent confirmed (with evidence)
 *   5. Commercial expectations discussed
 *   6. Data/security expectations discussed
 *   7. Next onboarding action agreed
 *
 * No Design Partner Agreement is created here.
 * No conversion record is created here.
 */
object DesignPartnerReadinessGate {

    enum class ReadinessCondition {
        IDENTIFIED_REAL_EXTERNAL_COMPANY,
        IDENTIFIED_AUTHORISED_REPRESENTATIVE,
        QUALIFICATION_PASSED,
        DESIGN_PARTNER_INTENT_CONFIRMED,
        COMMERCIAL_EXPECTATIONS_DISCUSSED,
        DATA_SECURITY_EXPECTATIONS_DISCUSSED,
        NEXT_ONBOARDING_ACTION_AGREED,
    }

    data class ReadinessReport(
        val prospectId: String,
        val ready: Boolean,
        val unmetConditions: List<ReadinessCondition>,
        val metConditions: List<ReadinessCondition>,
        val evidenceRef: String?,
    ) {
        /**
         * This is derived once at construction from ready, so it cannot disagree with it.
         */
        val status: String = if (ready) "READY_FOR_P44" else "READY_NOT_MET"
    }

    /**
     * Conversation signals for the prospect.
     * Each boolean must be true with evidenceRef present for its respective condition to be met.
     */
    data class ConversationSignals(
        val designPartnerIntentConfirmed: Boolean = false,
        val commercialExpectationsDiscussed: Boolean = false,
        val dataSecurityExpectationsDiscussed: Boolean = false,
        val nextOnboardingActionAgreed: Boolean = false,
        val evidenceRef: String? = null,
    )

    /**
     * Evaluates whether [prospect] is fully ready for P44 Design Partner Onboarding Planning.
     *
     * [ReadinessReport.ready] is true only when all 7 conditions are met, the prospect has
     * reached at least [PipelineStage.RESPONDED] and its outreach status is [OutreachStatus.REPLIED].
     */
    fun evaluate(prospect: Prospect, signals: ConversationSignals = ConversationSignals()): ReadinessReport {
        /**
         * Each condition goes into exactly one of met or unmet, so the two lists together always
         * hold all seven in enum order.
         */
        val met = mutableListOf<ReadinessCondition>()
        val unmet = mutableListOf<ReadinessCondition>()

        // 1. Identified real external company
        if (prospect.independence == IndependenceClassification.INDEPENDENT_EXTERNAL &&
            prospect.domain.isNotBlank() &&
            prospect.sourceReferences.isNotEmpty()
        ) {
            met += ReadinessCondition.IDENTIFIED_REAL_EXTERNAL_COMPANY
        } else {
            unmet += ReadinessCondition.IDENTIFIED_REAL_EXTERNAL_COMPANY
        }

        // 2. Identified authorised representative
        if (!prospect.decisionMakerRole.isNullOrBlank() && !prospect.decisionMakerPublicContactSource.isNullOrBlank()) {
            met += ReadinessCondition.IDENTIFIED_AUTHORISED_REPRESENTATIVE
        } else {
            unmet += ReadinessCondition.IDENTIFIED_AUTHORISED_REPRESENTATIVE
        }

        // 3. Qualification passed
        if (prospect.qualificationStatus == QualificationStatus.QUALIFIED ||
            prospect.qualificationStatus == QualificationStatus.QUALIFIED_WITH_CONSTRAINTS
        ) {
            met += ReadinessCondition.QUALIFICATION_PASSED
        } else {
            unmet += ReadinessCondition.QUALIFICATION_PASSED
        }

        // 4. Design Partner intent confirmed (signal with evidence)
        if (signals.designPartnerIntentConfirmed && !signals.evidenceRef.isNullOrBlank()) {
            met += ReadinessCondition.DESIGN_PARTNER_INTENT_CONFIRMED
        } else {
            unmet += ReadinessCondition.DESIGN_PARTNER_INTENT_CONFIRMED
        }

        // 5. Commercial expectations discussed
        if (signals.commercialExpectationsDiscussed && !signals.evidenceRef.isNullOrBlank()) {
            met += ReadinessCondition.COMMERCIAL_EXPECTATIONS_DISCUSSED
        } else {
            unmet += ReadinessCondition.COMMERCIAL_EXPECTATIONS_DISCUSSED
        }

        // 6. Data/security expectations discussed
        if (signals.dataSecurityExpectationsDiscussed && !signals.evidenceRef.isNullOrBlank()) {
            met += ReadinessCondition.DATA_SECURITY_EXPECTATIONS_DISCUSSED
        } else {
            unmet += ReadinessCondition.DATA_SECURITY_EXPECTATIONS_DISCUSSED
        }

        // 7. Next onboarding action agreed
        if (signals.nextOnboardingActionAgreed && !signals.evidenceRef.isNullOrBlank()) {
            met += ReadinessCondition.NEXT_ONBOARDING_ACTION_AGREED
        } else {
            unmet += ReadinessCondition.NEXT_ONBOARDING_ACTION_AGREED
        }

        /**
         * Meeting all seven conditions is not enough: the prospect must also have reached
         * RESPONDED or a later stage and have outreach status REPLIED. A report can therefore list
         * no unmet conditions and still have ready false.
         */
        val ready = unmet.isEmpty() &&
            prospect.stage.ordinal >= PipelineStage.RESPONDED.ordinal &&
            prospect.outreachStatus == OutreachStatus.REPLIED

        /**
         * The evidenceRef is passed through unchanged, even when it is blank and therefore failed
         * conditions 4 to 7.
         */
        return ReadinessReport(
            prospectId = prospect.prospectId,
            ready = ready,
            unmetConditions = unmet,
            metConditions = met,
            evidenceRef = signals.evidenceRef,
        )
    }
}
