/*
 * Holds one campaign record for a tenant, pairing its descriptive fields with UTM tracking values
 * and a landing page URL.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Dates and status are plain strings, so serialization checks no format; fields without defaults,
 * such as utmCampaign, must be present when decoding.
 */
@Serializable
data class SocialCampaign(
    val campaignId: String,
    val tenantId: String,
    val name: String,
    val objective: String,
    val contentTheme: String,
    val targetAudience: String,
    val utmSource: String = "linkedin",
    val utmMedium: String = "organic_social",
    val utmCampaign: String,
    val utmContent: String = "company_page_post",
    val landingPageUrl: String = "https://www.portal-host.example/register?returnTo=%2Fportal%2Fbilling",
    val status: String = "ACTIVE",
    val startDate: String,
    val endDate: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
