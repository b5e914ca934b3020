package app.host.executive

import kotlinx.serialization.Serializable

/**
 * GitHub Actions spend limit and paid GPU limit, each with its current usage.
 */
@Serializable
data class ConductorBudgetStatus(
    val additionalGithubActionsUsdMax: Double = 0.0,
    val spentAdditionalGithubActionsUsd: Double = 0.0,
    val activePaidGpuMax: Int = 0,
    val activePaidGpuCount: Int = 0
)
