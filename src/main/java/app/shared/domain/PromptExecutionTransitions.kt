package app.shared.domain

/**
 * Legal moves of a prompt's execution record. COMPLETED is reached only after proof: from
 * RUNTIME_PROVEN, or from TEST_PROVEN when the prompt needs no runtime proof.
 */
object PromptExecutionTransitions {
    /**
     * Every status has an entry, so getValue in isLegal never throws; a new status needs one here.
     * BLOCKED and SUPERSEDED targets are decided in isLegal, not here.
     */
    private val forward: Map<PromptExecutionStatus, Set<PromptExecutionStatus>> = mapOf(
        PromptExecutionStatus.NOT_STARTED to setOf(PromptExecutionStatus.IN_PROGRESS),
        PromptExecutionStatus.IN_PROGRESS to setOf(PromptExecutionStatus.IMPLEMENTED),
        PromptExecutionStatus.IMPLEMENTED to setOf(PromptExecutionStatus.TEST_PROVEN, PromptExecutionStatus.IN_PROGRESS),
        PromptExecutionStatus.TEST_PROVEN to setOf(PromptExecutionStatus.RUNTIME_PROVEN, PromptExecutionStatus.COMPLETED, PromptExecutionStatus.IN_PROGRESS),
        PromptExecutionStatus.RUNTIME_PROVEN to setOf(PromptExecutionStatus.COMPLETED),
        PromptExecutionStatus.BLOCKED to setOf(PromptExecutionStatus.IN_PROGRESS),
        PromptExecutionStatus.COMPLETED to emptySet(),
        PromptExecutionStatus.SUPERSEDED to emptySet(),
    )

    /**
     * Order of checks matters. Examples: COMPLETED to SUPERSEDED is true, BLOCKED to BLOCKED is
     * false, SUPERSEDED to SUPERSEDED is false.
     */
    fun isLegal(from: PromptExecutionStatus, to: PromptExecutionStatus, runtimeProofRequired: Boolean): Boolean {
        // Must precede the SUPERSEDED target check, or a superseded record could be superseded
        // again.
        if (from == PromptExecutionStatus.SUPERSEDED) return false
        // Any live record may be blocked or superseded; a finished one only superseded.
        if (to == PromptExecutionStatus.SUPERSEDED) return true
        // SUPERSEDED was excluded above, so only COMPLETED and an already BLOCKED record are
        // refused here.
        if (to == PromptExecutionStatus.BLOCKED) return from != PromptExecutionStatus.COMPLETED && from != PromptExecutionStatus.BLOCKED
        // TEST_PROVEN to COMPLETED needs runtimeProofRequired false; otherwise the record must
        // pass RUNTIME_PROVEN first.
        if (from == PromptExecutionStatus.TEST_PROVEN && to == PromptExecutionStatus.COMPLETED && runtimeProofRequired) return false
        // COMPLETED maps to an empty set, so a finished record can only be superseded.
        return to in forward.getValue(from)
    }
}
