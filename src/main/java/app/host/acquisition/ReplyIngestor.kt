/*
 * Maps a list of reply classifications to four boolean readiness signals using only membership
 * tests. The evidence reference is passed through only when at least one signal holds.
 */
package app.host.acquisition

import app.shared.domain.ReplyClassification

/**
 * Pure conversion from reply classifications into readiness-gate signals.
 * It only reads classifications; it never invents a signal.
 */
object ReplyIngestor {

    fun toSignals(
        classifications: List<ReplyClassification>,
        evidenceRef: String?,
    ): DesignPartnerReadinessGate.ConversationSignals {
        // Empty input returns ConversationSignals with only evidenceRef given, so the reference is
        // kept even though no signal is computed; other fields take their constructor defaults.
        if (classifications.isEmpty()) {
            return DesignPartnerReadinessGate.ConversationSignals(
                evidenceRef = evidenceRef,
            )
        }
        val intent = (classifications.contains(ReplyClassification.DESIGN_PARTNER_INTEREST) ||
            classifications.contains(ReplyClassification.POSITIVE_INTEREST)) &&
            classifications.contains(ReplyClassification.MEETING_INTENT)

        val commercial = classifications.contains(ReplyClassification.REQUEST_MORE_INFORMATION) ||
            classifications.contains(ReplyClassification.QUESTION) ||
            classifications.contains(ReplyClassification.OBJECTION)

        // Needs both QUESTION and REQUEST_MORE_INFORMATION; either one alone sets only the
        // commercial signal.
        val dataSecurity = classifications.contains(ReplyClassification.QUESTION) &&
            classifications.any { it == ReplyClassification.REQUEST_MORE_INFORMATION }

        // Uses the same membership condition as intent, so these two flags are always equal.
        val nextAction = classifications.contains(ReplyClassification.MEETING_INTENT) &&
            classifications.any { it == ReplyClassification.POSITIVE_INTEREST || it == ReplyClassification.DESIGN_PARTNER_INTEREST }

        // Example: [QUESTION] alone gives commercial true, the other three false, and keeps
        // evidenceRef; [MEETING_INTENT] alone gives all four false and evidenceRef null.
        return DesignPartnerReadinessGate.ConversationSignals(
            designPartnerIntentConfirmed = intent,
            commercialExpectationsDiscussed = commercial,
            dataSecurityExpectationsDiscussed = dataSecurity,
            nextOnboardingActionAgreed = nextAction,
            evidenceRef = if (intent || commercial || dataSecurity || nextAction) evidenceRef else null,
        )
    }
}
