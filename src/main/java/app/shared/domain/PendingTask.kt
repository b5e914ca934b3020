package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A task carried across cognitive sessions for one objective. */
@Serializable
data class PendingTask(
    val taskId: String,
    val objectiveId: String,
    val description: String,
    val status: PendingTaskStatus,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val evidenceRef: String? = null,
)
