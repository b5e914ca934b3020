/*
 * Holds one campaign's creative brief as an immutable value, where status and both timestamps are
 * unvalidated strings and only the coordination id may be absent.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * With the null default, input lacking the coordination id still decodes, yielding null.
 */
@Serializable
data class EzraCreativeBrief(
    val briefId: String,
    val campaignName: String,
    val objective: String,
    val targetIcpSegment: String,
    val coreValueProposition: String,
    val approvedCommercialOffer: String,
    val mandatoryProofPoints: List<String>,
    val prohibitedAngles: List<String>,
    val deliverables: List<String>,
    val coordinatedWithAriaCampaignId: String? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String
)
