/*
 * Checks whether a social post may move from one state to another and signals refusal by throwing
 * IllegalStateException, so a normal return means the move is allowed. The checks run in a fixed
 * order: the direct DRAFT-to-PUBLISHED ban, then a lookup in the transition table, then a
 * quality-and-asset gate, then a publish-mode gate. Holds no mutable state; every input comes in
 * through the parameters.
 */
package app.host.social

/**
 * Valid transitions include:
 * - DRAFT -> QUALITY_REVIEW
 * - QUALITY_REVIEW -> READY_FOR_APPROVAL -> APPROVED -> SCHEDULED -> PUBLISHING -> PUBLISHED
 * - PUBLISHING -> FAILED
 * - SCHEDULED -> CANCELLED
 * - QUALITY_REVIEW -> DRAFT
 * - SCHEDULED/APPROVED/PUBLISHING -> WITHHELD
 */
object SocialPostStateMachine {
    /**
     * Returns Unit, so callers must apply the new state only after this returns without throwing.
     */
    fun validateTransition(
        from: SocialPostState,
        to: SocialPostState,
        qualityEvaluation: SocialQualityEvaluation,
        assetsValid: Boolean,
        publishMode: SocialPublishMode,
        founderApproved: Boolean,
        liveAutonomousAuthorised: Boolean
    ) {
        // DRAFT to PUBLISHED is also absent from the table, but this check runs first so the
        // caller gets its own, more specific message.
        if (from == SocialPostState.DRAFT && to == SocialPostState.PUBLISHED) {
            throw IllegalStateException("Illegal social post transition: DRAFT -> PUBLISHED shortcut is strictly forbidden.")
        }

        // A state with no entry in the table falls back to an empty set, so every move out of it
        // is refused; PUBLISHED maps to an empty set too, which makes it terminal.
        val allowed = allowedTransitions[from] ?: emptySet()
        if (to !in allowed) {
            throw IllegalStateException("Illegal social post state transition from $from to $to.")
        }

        // Both the passed flag and the exact string "PASS" must agree. For example, APPROVED to
        // SCHEDULED needs a passing evaluation and valid assets before the publish-mode gate is
        // even reached.
        if (to in setOf(SocialPostState.READY_FOR_APPROVAL, SocialPostState.APPROVED, SocialPostState.SCHEDULED, SocialPostState.PUBLISHING, SocialPostState.PUBLISHED)) {
            if (!qualityEvaluation.passed || qualityEvaluation.qualityResult != "PASS") {
                throw IllegalStateException(
                    "Post cannot transition to $to because SOCIAL_QUALITY_GATE did not pass " +
                        "(${qualityEvaluation.blockingReasons.joinToString("; ")})."
                )
            }
            if (!assetsValid) {
                throw IllegalStateException("Post cannot transition to $to because one or more attached brand assets are missing, unapproved, or invalid.")
            }
        }

        // Moves to DRAFT, QUALITY_REVIEW, WITHHELD, CANCELLED or FAILED skip both gates, so a post
        // can be pulled back wherever the table allows, whatever its quality or mode.
        if (to in setOf(SocialPostState.SCHEDULED, SocialPostState.PUBLISHING, SocialPostState.PUBLISHED)) {
            when (publishMode) {
                SocialPublishMode.DRAFT_ONLY -> {
                    throw IllegalStateException("Publish mode is DRAFT_ONLY; posts cannot be scheduled or published.")
                }
                SocialPublishMode.APPROVAL_REQUIRED -> {
                    if (!founderApproved) {
                        throw IllegalStateException("Publish mode is APPROVAL_REQUIRED; explicit founder approval is required before $to.")
                    }
                }
                SocialPublishMode.AUTO_PUBLISH -> {
                    // Either flag is enough here, so founder approval alone still lets an
                    // AUTO_PUBLISH post be scheduled.
                    if (!liveAutonomousAuthorised && !founderApproved) {
                        throw IllegalStateException("AUTO_PUBLISH mode requires either active LIVE_AUTONOMOUS_SOCIAL_PUBLISHING runtime authority or explicit founder approval.")
                    }
                }
            }
        }
    }

    /**
     * Self-entries such as SCHEDULED to SCHEDULED pass the table check but still go through the
     * gates above. CANCELLED can only return to DRAFT.
     */
    private val allowedTransitions: Map<SocialPostState, Set<SocialPostState>> = mapOf(
        SocialPostState.DRAFT to setOf(SocialPostState.DRAFT, SocialPostState.QUALITY_REVIEW, SocialPostState.WITHHELD, SocialPostState.CANCELLED),
        SocialPostState.QUALITY_REVIEW to setOf(SocialPostState.DRAFT, SocialPostState.READY_FOR_APPROVAL, SocialPostState.APPROVED, SocialPostState.WITHHELD, SocialPostState.CANCELLED),
        SocialPostState.READY_FOR_APPROVAL to setOf(SocialPostState.DRAFT, SocialPostState.QUALITY_REVIEW, SocialPostState.APPROVED, SocialPostState.WITHHELD, SocialPostState.CANCELLED),
        SocialPostState.APPROVED to setOf(SocialPostState.DRAFT, SocialPostState.QUALITY_REVIEW, SocialPostState.READY_FOR_APPROVAL, SocialPostState.APPROVED, SocialPostState.SCHEDULED, SocialPostState.PUBLISHING, SocialPostState.WITHHELD, SocialPostState.CANCELLED),
        SocialPostState.SCHEDULED to setOf(SocialPostState.APPROVED, SocialPostState.SCHEDULED, SocialPostState.PUBLISHING, SocialPostState.FAILED, SocialPostState.WITHHELD, SocialPostState.CANCELLED),
        SocialPostState.PUBLISHING to setOf(SocialPostState.PUBLISHED, SocialPostState.FAILED, SocialPostState.WITHHELD),
        SocialPostState.FAILED to setOf(SocialPostState.DRAFT, SocialPostState.QUALITY_REVIEW, SocialPostState.APPROVED, SocialPostState.SCHEDULED, SocialPostState.PUBLISHING, SocialPostState.CANCELLED, SocialPostState.WITHHELD),
        SocialPostState.WITHHELD to setOf(SocialPostState.DRAFT, SocialPostState.QUALITY_REVIEW, SocialPostState.CANCELLED),
        SocialPostState.CANCELLED to setOf(SocialPostState.DRAFT),
        SocialPostState.PUBLISHED to emptySet()
    )
}
