package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Campaign coordination request.
 */
@Serializable
data class CoordinateCampaignRequest(
    val campaignId: String? = null,
    val focusNote: String? = null,
)
