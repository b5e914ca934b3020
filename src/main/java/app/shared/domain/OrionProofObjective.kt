package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A bounded objective used to prove ORION at runtime; it is not a real company objective. */
@Serializable
data class OrionProofObjective(
    val objectiveId: String,
    val title: String,
    val description: String,
    val boundedScope: String,
    val isRealObjective: Boolean = false,
    val assignedBy: String,
    val createdAt: Instant,
)
