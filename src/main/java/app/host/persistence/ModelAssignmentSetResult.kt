package app.host.persistence

/** Outcome of [ModelAssignmentRepository.set]. */
sealed interface ModelAssignmentSetResult {
    /** [replayed] is true when the idempotency key had already stored this same assignment. */
    data class Ok(val assignment: ModelAssignmentRepository.Assignment, val replayed: Boolean) : ModelAssignmentSetResult

    /**
     * Carries back the model id as the request gave it.
     */
    data class UnknownModel(val modelId: String) : ModelAssignmentSetResult

    /**
     * Unlike [UnknownModel], this also carries a [reason] string for the caller to show.
     */
    data class UnavailableModel(val modelId: String, val reason: String) : ModelAssignmentSetResult

    /** The key was used before for a different assignment request. */
    data object IdempotencyConflict : ModelAssignmentSetResult
}
