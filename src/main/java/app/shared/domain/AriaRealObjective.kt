package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AriaRealObjective(
    val objectiveId: String,
    val title: String,
    val description: String,
    val objectiveScope: String,
    val assignedBy: String,
    val lifecycle: AriaRealObjectiveLifecycle = AriaRealObjectiveLifecycle.RECEIVED,
    val isRealObjective: Boolean = true,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val completedAt: Instant? = null,
)
