/*
 * Defines a kotlinx-serializable request body that carries text guidelines plus optional social
 * sub-requests, with a default for every property so any field may be left out of the payload.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Because disconnectLinkedIn is a nullable Boolean, an omitted value (null) stays distinct from an
 * explicit false.
 */
@Serializable data class EzraUpdateGuidelinesRequest(
    val positioningHeadline: String = "",
    val positioningSummary: String = "",
    val voiceAttributes: List<String> = emptyList(),
    val editorialRules: List<String> = emptyList(),
    val founderControls: app.host.social.SocialUpdateFounderControlsRequest? = null,
    val connectLinkedIn: app.host.social.LinkedInConnectRequest? = null,
    val disconnectLinkedIn: Boolean? = null,
    val createContentPlan: app.host.social.SocialCreateContentPlanRequest? = null,
    val createSocialCampaign: app.host.social.SocialCreateCampaignRequest? = null,
    val registerAsset: app.host.social.SocialRegisterAssetRequest? = null,
)
