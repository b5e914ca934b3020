package app.host.social

import kotlinx.serialization.Serializable

/**
 * Social content plan (themes, cadence, target post counts).
 */
@Serializable
data class SocialContentPlan(
    val planId: String,
    val tenantId: String,
    val title: String,
    val cadenceSummary: String,
    val themes: List<String>,
    val targetPostsPerWeek: Int = 3,
    val campaignIds: List<String>,
    val status: String = "ACTIVE",
    val createdAt: String,
    val updatedAt: String,
)
