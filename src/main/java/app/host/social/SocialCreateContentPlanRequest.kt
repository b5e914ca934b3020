/*
 * Serializable request carrying a content plan's fields; only title and cadenceSummary must be
 * supplied, the rest have defaults.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
data class SocialCreateContentPlanRequest(
    val title: String,
    val cadenceSummary: String,
    val themes: List<String> = emptyList(),
    val targetPostsPerWeek: Int = 3,
    val campaignIds: List<String> = emptyList(),
)
