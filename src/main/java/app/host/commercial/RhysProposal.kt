/*
 * Holds one commercial proposal for an account's opportunity as a serializable record, covering
 * its offer, pricing tier, status, money amounts, approval details, timestamps and data
 * classification.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Money amounts are Long counts of minor units, and currency defaults to NZD. Nothing here
 * computes the totals, GST or discountPct, or checks them against each other. Timestamps are plain
 * strings, and the approval, send and expiry ones default to null.
 */
@Serializable
data class RhysProposal(
    val proposalId: String,
    val tenantId: String,
    val accountId: String,
    val accountName: String,
    val opportunityId: String,
    val opportunityName: String,
    val title: String,
    val offerKey: String,
    val offerName: String,
    val pricingTier: String,
    val status: RhysProposalStatus,
    val subtotalMinor: Long,
    val discountPct: Double = 0.0,
    val totalExclGstMinor: Long,
    val gstMinor: Long,
    val totalInclGstMinor: Long,
    val currency: String = "NZD",
    val billingInterval: String,
    val scopeSummary: String,
    val commercialTerms: String,
    val approvalRequired: Boolean,
    val approvedBy: String? = null,
    val approvedAt: String? = null,
    val sentAt: String? = null,
    val expiresAt: String? = null,
    val dataClassification: RhysDataClassification = RhysDataClassification.LIVE,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String,
)
