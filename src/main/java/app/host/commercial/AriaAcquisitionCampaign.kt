/*
 * Holds one acquisition campaign's targeting, tracking tags, linked post ids, budget and status as
 * an immutable record that kotlinx.serialization can encode and decode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding lets defaulted properties be absent from the input, filling 0, NZD, false or null; all
 * other properties, linkedEzraPostIds included, must be present.
 */
@Serializable
data class AriaAcquisitionCampaign(
    val campaignId: String,
    val name: String,
    val targetProductKey: String,
    val targetPriceSummary: String,
    val icpSegmentId: String,
    val primaryChannel: String,
    val valuePropositionHook: String,
    val landingPagePath: String,
    val utmSource: String,
    val utmMedium: String,
    val utmCampaign: String,
    val linkedEzraBriefId: String? = null,
    val linkedEzraPostIds: List<String>,
    val allocatedBudgetMinor: Long = 0,
    val spentToDateMinor: Long = 0,
    val currency: String = "NZD",
    val status: String,
    val founderSpendApproved: Boolean = false,
    val createdAt: String,
    val updatedAt: String,
)
