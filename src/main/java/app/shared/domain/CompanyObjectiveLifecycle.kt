/*
 * Lists the company objective stages, and canTransitionTo says which direct moves between them are
 * allowed.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** Company objective lifecycle; COMPLETED and CANCELLED are terminal. */
@Serializable
enum class CompanyObjectiveLifecycle {
    PROPOSED,
    ACCEPTED,
    IN_PROGRESS,
    BLOCKED,
    COMPLETED,
    CANCELLED;

    /**
     * A move to the same stage always returns false. PROPOSED may skip ACCEPTED, and BLOCKED can
     * only resume or cancel, so BLOCKED to COMPLETED is false.
     */
    fun canTransitionTo(target: CompanyObjectiveLifecycle): Boolean = when (this) {
        PROPOSED -> target == ACCEPTED || target == IN_PROGRESS || target == CANCELLED
        ACCEPTED -> target == IN_PROGRESS || target == BLOCKED || target == CANCELLED
        IN_PROGRESS -> target == BLOCKED || target == COMPLETED || target == CANCELLED
        BLOCKED -> target == IN_PROGRESS || target == CANCELLED
        COMPLETED, CANCELLED -> false
    }
}
