/*
 * Holds the input for creating a social campaign: only name and objective are required, and every
 * other field falls back to a fixed default.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, a key missing from decoded input takes its default below instead of
 * failing decoding.
 */
@Serializable
data class SocialCreateCampaignRequest(
    val name: String,
    val objective: String,
    val contentTheme: String = SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
    val targetAudience: String = "NZ Founder-Led SMEs, CEOs, and Fractional CFOs",
    val utmSource: String = "linkedin",
    val utmMedium: String = "organic_social",
    val utmCampaign: String = "brandco_cfo_nz_launch_2026",
    val utmContent: String = "company_page_post",
    val landingPageUrl: String = "https://www.app-portal.example/register?returnTo=%2Fportal%2Fbilling"
)
