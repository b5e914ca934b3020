/*
 * Holds one directive sent from one executive to another, with its context, expected deliverable,
 * boundary rule, optional opportunity or experiment link, status, response and timestamps.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit fromExecutiveId, which then becomes "aria", and either related id, which
 * then becomes null; every other field must be present.
 */
@Serializable
data class AriaExecutiveCommissionRecord(
    val commissionId: String,
    val fromExecutiveId: String = "aria",
    val toExecutiveId: String,
    val targetExecutiveTitle: String,
    val directive: String,
    val contextSummary: String,
    val expectedDeliverable: String,
    val boundaryRule: String,
    val relatedOpportunityId: String? = null,
    val relatedExperimentId: String? = null,
    val status: String,
    val responseSummary: String,
    val createdAt: String,
    val updatedAt: String,
)
