/*
 * Serializable objective starting RECEIVED with isRealObjective true; updatedAt defaults to
 * createdAt, which defaults to the clock, so a fresh record has equal timestamps.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EzraRealObjective(
    val objectiveId: String,
    val title: String,
    val description: String,
    val objectiveScope: String,
    val assignedBy: String,
    val lifecycle: EzraRealObjectiveLifecycle = EzraRealObjectiveLifecycle.RECEIVED,
    val isRealObjective: Boolean = true,
    val createdAt: Instant = Clock.System.now(),
    val updatedAt: Instant = createdAt,
)
