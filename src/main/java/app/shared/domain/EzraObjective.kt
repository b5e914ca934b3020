package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A controlled (non-real) EZRA objective. */
@Serializable
data class EzraObjective(
    val objectiveId: String,
    val title: String,
    val description: String,
    val purpose: String,
    val executiveId: String = "ezra",
    val lifecycle: EzraRealObjectiveLifecycle = EzraRealObjectiveLifecycle.RECEIVED,
    val isRealObjective: Boolean = false,
    val createdAt: Instant = Clock.System.now(),
)
