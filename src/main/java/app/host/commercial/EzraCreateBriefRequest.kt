/*
 * Holds the campaign fields needed to create a brief, as serializable data.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * A missing coordinating campaign id decodes as null; all other fields are required.
 */
@Serializable
data class EzraCreateBriefRequest(
    val campaignName: String,
    val objective: String,
    val targetIcpSegment: String,
    val coreValueProposition: String,
    val coordinatedWithAriaCampaignId: String? = null,
)
