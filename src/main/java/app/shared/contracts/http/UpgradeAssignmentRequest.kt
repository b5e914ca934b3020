package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [assignmentId] is filled from the path by the route. */
@Serializable
data class UpgradeAssignmentRequest(
    val assignmentId: String = "",
    val targetVersionId: String,
    val idempotencyKey: String? = null,
)
