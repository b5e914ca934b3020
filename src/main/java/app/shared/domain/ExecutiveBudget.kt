package app.shared.domain

import kotlinx.serialization.Serializable

/** Token ceilings per period and per task, plus a wall-clock limit per run. */
@Serializable
data class ExecutiveBudget(
    val daily: TokenBudget,
    val weekly: TokenBudget,
    val monthly: TokenBudget,
    val annual: TokenBudget,
    val perTask: TokenBudget,
    val maxWallClockMs: Long,
)
