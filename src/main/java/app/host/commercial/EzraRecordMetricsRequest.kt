/*
 * Serializable request of post engagement counts; omitted counts become zero, while impressions
 * stays null.
 */
package app.host.commercial

import app.host.social.SocialProviderType
import kotlinx.serialization.Serializable

/**
 * Any field may be missing from the input; source and provider then default to the LinkedIn
 * values.
 */
@Serializable
data class EzraRecordMetricsRequest(
    val impressions: Int? = null,
    val reactions: Int = 0,
    val comments: Int = 0,
    val shares: Int = 0,
    val clicks: Int = 0,
    val qualifiedSiteVisits: Int = 0,
    val calderTrialOrCheckoutStarts: Int = 0,
    val source: String = "VERIFIED_LINKEDIN_ANALYTICS",
    val refreshFromProvider: Boolean = false,
    val provider: SocialProviderType = SocialProviderType.LINKEDIN
)
