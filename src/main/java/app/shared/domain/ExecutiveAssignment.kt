/*
 * Serializable record of one executive's share in an objective; new assignments default to
 * ASSIGNED with no supporting hints.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** One executive's part in a company objective. */
@Serializable
data class ExecutiveAssignment(
    val id: String,
    val objectiveId: String,
    val executiveId: String,
    val mandate: String,
    val requestedOutcome: String,
    val supportingExecutiveHints: List<String> = emptyList(),
    val status: Status = Status.ASSIGNED,
    val traceId: String,
) {
    /**
     * Alias of id with no backing field, so serialization skips it.
     */
    val assignmentId: String get() = id
    /**
     * Alias of mandate, likewise not serialized.
     */
    val scope: String get() = mandate

    @Serializable
    enum class Status { ASSIGNED, ACCEPTED, IN_PROGRESS, COMPLETED, WITHDRAWN }
}
