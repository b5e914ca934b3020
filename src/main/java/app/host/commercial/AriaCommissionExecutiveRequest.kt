/*
 * Serializable request that sends a directive to an executive, with optional context, deliverable
 * and related ids.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Because of the defaults, kotlinx.serialization accepts input that omits the last four fields.
 */
@Serializable
data class AriaCommissionExecutiveRequest(
    val toExecutiveId: String,
    val directive: String,
    val contextSummary: String = "",
    val expectedDeliverable: String = "",
    val relatedOpportunityId: String? = null,
    val relatedExperimentId: String? = null
)
