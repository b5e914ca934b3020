package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The rank of one company objective in the executive portfolio (1 = highest). */
@Serializable
data class PortfolioPriority(
    val priorityId: String,
    val objectiveId: String,
    val rank: Int,
    val rationale: String,
    val setBy: String,
    val createdAt: Instant = Clock.System.now(),
)
