package app.shared.domain

import kotlinx.serialization.Serializable

/** Brand objective lifecycle: forward one stage at a time; BLOCKED resumes; COMPLETED and CANCELLED are terminal. */
@Serializable
enum class EzraRealObjectiveLifecycle {
    RECEIVED,
    CLASSIFIED,
    PLANNED,
    IN_PROGRESS,
    BLOCKED,
    COMPLETED,
    CANCELLED;

    /**
     * Example: BLOCKED may go to PLANNED or IN_PROGRESS but never straight to COMPLETED; staying
     * in the same state is always false.
     */
    fun canTransitionTo(target: EzraRealObjectiveLifecycle): Boolean = when (this) {
        RECEIVED -> target == CLASSIFIED || target == CANCELLED
        CLASSIFIED -> target == PLANNED || target == BLOCKED || target == CANCELLED
        PLANNED -> target == IN_PROGRESS || target == BLOCKED || target == CANCELLED
        IN_PROGRESS -> target == COMPLETED || target == BLOCKED || target == CANCELLED
        BLOCKED -> target == PLANNED || target == IN_PROGRESS || target == CANCELLED
        COMPLETED, CANCELLED -> false
    }
}
