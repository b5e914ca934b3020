/*
 * Maps each follow-up scenario to a fixed FollowUpDecision whose texts are constant strings and
 * whose only inputs are the follow-up limits. decide is a single when over FollowUpScenario that
 * creates a fresh random trace id on each call, and only its NO_RESPONSE branch reads
 * followUpsAlreadySent. fullDecisionTree calls decide once per enum entry with the default of zero
 * already sent, so its NO_RESPONSE entry describes a prospect who has had no follow-up. Nothing is
 * stored between calls, so an instance holds no state.
 */
package app.host.acquisition

import app.shared.domain.FollowUpAuthorityClass
import app.shared.domain.FollowUpDecision
import app.shared.domain.FollowUpScenario
import java.util.UUID

/**
 * Follow-up decision tree.
 *
 * Every branch carries: recommended action, authority class, proposed message,
 * required wait time, stop condition, maximum follow-up count, and whether
 * operator review is required.
 *
 * === Branch decisions ===
 *
 *   POSITIVE:   respond within 1 business day; qualify fit;
 *               schedule discovery call. Authority: AUTONOMOUS.
 *
 *   QUESTION:   answer only from public evidence; offer a call.
 *               Authority: AUTONOMOUS.
 *
 *   OBJECTION:  acknowledge; share one relevant public case;
 *               do NOT pressure. Authority: EXECUTIVE_REVIEW.
 *
 *   REFERRAL:   thank referrer; never contact the referred party
 *               without operator approval. Authority: OPERATOR_APPROVAL.
 *
 *   NO_RESPONSE: single gentle follow-up after 7 days;
 *                then cease. Authority: AUTONOMOUS.
 *
 *   UNSUBSCRIBE: immediate permanent suppression; never contact.
 *               Authority: PROHIBITED.
 *
 *   NEGATIVE:    stop; reclassify DO_NOT_CONTACT; retain audit record.
 *               Authority: PROHIBITED.
 */
class ShadowFollowUpEngine {

    /**
     * Generates a [FollowUpDecision] for the given scenario and maximum
     * follow-up count. For NO_RESPONSE, no further follow-up is proposed
     * once [followUpsAlreadySent] meets or exceeds [maxFollowUps].
     */
    fun decide(
        scenario: FollowUpScenario,
        maxFollowUps: Int,
        followUpsAlreadySent: Int = 0,
    ): FollowUpDecision {
        // Both bounds are inclusive, and a value outside 0 to 10 throws IllegalArgumentException
        // before any decision is built; 0 is allowed and leads to an immediate cease for
        // NO_RESPONSE.
        require(maxFollowUps in 0..10) { "maxFollowUps 0-10" }
        // Checked independently of maxFollowUps, so a count above the maximum, such as 5 sent with
        // a maximum of 2, passes here and is handled in the NO_RESPONSE branch.
        require(followUpsAlreadySent in 0..10) { "followUpsAlreadySent 0-10" }

        // Generated per call, so two decisions for the same scenario never share an id, and each
        // entry from fullDecisionTree gets its own id.
        val traceId = UUID.randomUUID().toString()

        // The when has no else branch, so adding a FollowUpScenario constant stops this from
        // compiling until a branch is written for it.
        return when (scenario) {
            // The caller's maxFollowUps is passed through unchanged, and followUpsAlreadySent is
            // ignored, as in the QUESTION and OBJECTION branches.
            FollowUpScenario.POSITIVE -> FollowUpDecision(
                scenario = scenario,
                recommendedAction = "respond within 1 business day; qualify fit and schedule a discovery call",
                authorityClass = FollowUpAuthorityClass.AUTONOMOUS,
                proposedMessage = "thank them; ask two qualifying questions about finance operations and design-partner interest; offer a discovery call",
                requiredWait = "respond within 1 business day of the reply",
                stopCondition = "stop if the prospect withdraws interest or unsubscribes at any point",
                maxFollowUpCount = maxFollowUps,
                requiresOperatorReview = false,
                traceId = traceId,
            )

            FollowUpScenario.QUESTION -> FollowUpDecision(
                scenario = scenario,
                recommendedAction = "answer factually from public evidence only; offer a call",
                authorityClass = FollowUpAuthorityClass.AUTONOMOUS,
                proposedMessage = "answer each question with a cited public fact; never invent; offer a discovery call",
                requiredWait = "respond within 1 business day",
                stopCondition = "stop if the prospect unsubscribes; otherwise answer and await the next reply",
                maxFollowUpCount = maxFollowUps,
                requiresOperatorReview = false,
                traceId = traceId,
            )

            // Unlike POSITIVE and QUESTION, the authority class here is not AUTONOMOUS, but the
            // limit is still the caller's maxFollowUps.
            FollowUpScenario.OBJECTION -> FollowUpDecision(
                scenario = scenario,
                recommendedAction = "acknowledge; share one relevant public case; do not pressure",
                authorityClass = FollowUpAuthorityClass.EXECUTIVE_REVIEW,
                proposedMessage = "acknowledge the concern; share exactly one relevant public case; offer to address specific questions; no pressure",
                requiredWait = "wait 2 days; do not follow up on the objection until the prospect replies",
                stopCondition = "stop if the prospect unsubscribes or restates non-interest after the single response",
                maxFollowUpCount = maxFollowUps,
                requiresOperatorReview = false,
                traceId = traceId,
            )

            // The limit is fixed at 0 whatever maxFollowUps is, as in the two PROHIBITED branches,
            // so no further follow-up is counted for this scenario.
            FollowUpScenario.REFERRAL -> FollowUpDecision(
                scenario = scenario,
                recommendedAction = "thank the referrer; do NOT contact the referred party until the operator authorises the new prospect",
                authorityClass = FollowUpAuthorityClass.OPERATOR_APPROVAL,
                proposedMessage = "thank the referrer; register the referred party as a PLANNED prospect pending operator authorisation; never auto-contact",
                requiredWait = "await operator authorisation before any outreach to the referred party",
                stopCondition = "never contact the referred party without explicit operator approval; cease if the referrer withdraws",
                maxFollowUpCount = 0,
                requiresOperatorReview = false,
                traceId = traceId,
            )

            // The only branch that reads followUpsAlreadySent, and the only one whose review flag
            // depends on the inputs.
            FollowUpScenario.NO_RESPONSE -> {
                // Example: a maximum of 1 with 0 sent gives true, and a maximum of 1 with 1 sent
                // gives false; a maximum of 0 is always false.
                val canSendOne = followUpsAlreadySent < maxFollowUps
                // maxFollowUpCount is the remaining allowance floored at 0, so a maximum of 2 with
                // 5 sent gives 0 rather than -3. requiresOperatorReview is true exactly when
                // canSendOne is false, while requiredWait and stopCondition stay the same in both
                // cases.
                FollowUpDecision(
                    scenario = scenario,
                    recommendedAction = if (canSendOne) "single gentle follow-up after 7 days; then cease"
                                       else "already followed up once - cease; no persistent chasing",
                    authorityClass = FollowUpAuthorityClass.AUTONOMOUS,
                    proposedMessage = if (canSendOne) "one brief, relevant, guilt-free nudge; no pressure language" else "no further contact",
                    requiredWait = "wait 7 days from the original message before the single follow-up",
                    stopCondition = "cease permanently after the single follow-up; reclassify as NO_RESPONSE and do not contact again in this campaign",
                    maxFollowUpCount = maxOf(0, maxFollowUps - followUpsAlreadySent),
                    requiresOperatorReview = !canSendOne,
                    traceId = traceId,
                )
            }

            // The terminal branches set the limit to 0 and require operator review whatever the
            // inputs are, but the limits are still range-checked above, so an out-of-range value
            // throws even here.
            FollowUpScenario.UNSUBSCRIBE -> FollowUpDecision(
                scenario = scenario,
                recommendedAction = "immediate permanent suppression; never contact again",
                authorityClass = FollowUpAuthorityClass.PROHIBITED,
                proposedMessage = "no further contact under any circumstances; record DNC; retain audit",
                requiredWait = "no wait - suppression is immediate and durable",
                stopCondition = "TERMINAL: permanent DNC; no model or executive may unfreeze this; restart cannot revive it",
                maxFollowUpCount = 0,
                requiresOperatorReview = true,
                traceId = traceId,
            )

            // Differs from UNSUBSCRIBE only in its strings; the authority, limit and review flag
            // are the same.
            FollowUpScenario.NEGATIVE -> FollowUpDecision(
                scenario = scenario,
                recommendedAction = "stop outreach; reclassify DO_NOT_CONTACT; retain audit",
                authorityClass = FollowUpAuthorityClass.PROHIBITED,
                proposedMessage = "no further outreach to this prospect; record negative response in audit; do not re-approach in this campaign",
                requiredWait = "no wait - outreach stops immediately",
                stopCondition = "TERMINAL for this campaign; reclassify DO_NOT_CONTACT; retain audit; restart cannot revive it",
                maxFollowUpCount = 0,
                requiresOperatorReview = true,
                traceId = traceId,
            )
        }
    }

    /** Computes the full decision tree for a prospect - one entry per scenario. */
    fun fullDecisionTree(maxFollowUps: Int): List<FollowUpDecision> =
        FollowUpScenario.entries.map { decide(it, maxFollowUps) }
}
