/*
 * Serializable objective owned by one executive, with status, acceptance criteria defaulting to
 * empty, and both timestamps required.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveObjective(
    val id: String,
    val executiveId: String,
    val title: String,
    val description: String,
    val status: ObjectiveStatus,
    val acceptanceCriteria: List<String> = emptyList(),
    val createdAt: Instant,
    val updatedAt: Instant,
)
