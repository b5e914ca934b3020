package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * ARIA-owned commercial growth plan.
 */
@Serializable
data class AriaGrowthPlan(
    val planId: String,
    val title: String,
    val version: Int = 1,
    val currentGrowthPosition: String,
    val highestValueIcpIds: List<String>,
    val nearTermOpportunitySummary: String,
    val prioritisedExperimentIds: List<String>,
    val successMetrics: List<String>,
    val dependencies: List<String>,
    val executiveHandoffs: List<String>,
    val costAssumptions: List<String>,
    val evidenceGaps: List<String>,
    val nextActions: List<String>,
    val updatedAt: String,
)
