/*
 * Serializable objective record that defaults to RECEIVED with isRealObjective true; updatedAt
 * defaults to createdAt, and completedAt stays null until set.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class OrionRealObjective(
    val objectiveId: String,
    val title: String,
    val description: String,
    val objectiveScope: String,
    val acceptanceCriteria: List<String>,
    val researchQuestions: List<String>,
    val assignedBy: String,
    val status: ObjectiveLifecycle = ObjectiveLifecycle.RECEIVED,
    val isRealObjective: Boolean = true,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val completedAt: Instant? = null,
)
