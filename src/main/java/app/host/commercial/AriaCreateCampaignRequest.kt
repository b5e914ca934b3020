/*
 * Holds the fields for creating a campaign as a kotlinx-serializable value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only name and icpSegmentId must be given; any omitted field falls back to the default shown
 * here.
 */
@Serializable
data class AriaCreateCampaignRequest(
    val name: String,
    val icpSegmentId: String,
    val primaryChannel: String = "LINKEDIN_COMPANY_PAGE",
    val valuePropositionHook: String = "",
    val landingPagePath: String = "/#executives",
    val utmCampaign: String = "calder_cfo_nz_launch_2026",
    val linkedEzraBriefId: String? = null,
)
