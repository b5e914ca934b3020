/*
 * Holds one lead event as a serializable request in which only the company name is required.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding fails if companyName is missing, and any omitted field takes its default.
 */
@Serializable
data class AriaRecordLeadEventRequest(
    val campaignId: String? = null,
    val companyName: String,
    val contactRole: String = "Founder / CFO",
    val stage: String = "QUALIFIED_INQUIRY",
    val utmSource: String = "linkedin",
    val utmCampaign: String = "calder_cfo_nz_launch_2026",
    val notes: String = "",
)
