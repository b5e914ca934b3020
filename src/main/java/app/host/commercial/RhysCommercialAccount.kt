/*
 * Holds one immutable account record for a tenant, with identity, scores, revenue totals and
 * timestamps, and is serialized with kotlinx.serialization.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing, while the others fall back to their
 * defaults. The one currency field, NZD by default, covers every Long revenue amount. Dates stay
 * plain unvalidated strings.
 */
@Serializable
data class RhysCommercialAccount(
    val accountId: String,
    val tenantId: String,
    val customerId: String? = null,
    val legalName: String,
    val displayName: String,
    val segment: String,
    val industry: String,
    val country: String = "New Zealand",
    val website: String? = null,
    val accountStatus: String = "ACTIVE_PROSPECT",
    val icpFitScore: Int = 80,
    val readinessScore: Int = 75,
    val relationshipWarmth: String = "WARM",
    val currentFootprintSummary: String,
    val hasCompletedAssessment: Boolean = false,
    val activeExecutiveSubscriptions: List<String> = emptyList(),
    val contractRenewalDate: String? = null,
    val contractedArrMinor: Long = 0L,
    val invoicedRevenueMinor: Long = 0L,
    val collectedRevenueMinor: Long = 0L,
    val expansionPotentialMinor: Long = 0L,
    val currency: String = "NZD",
    val ownerId: String = "founder",
    val dataClassification: RhysDataClassification = RhysDataClassification.LIVE,
    val sourceRef: String = "host://rhys/account",
    val createdAt: String,
    val updatedAt: String,
)
