/*
 * Holds the input for creating a commercial account as one serializable request, in which only
 * legalName must be supplied and every other field has a default or may be null.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes JSON, any missing field takes its default, and a missing
 * legalName makes decoding fail. displayName defaults to the legalName value because a default can
 * refer to an earlier parameter, so a payload of {"legalName":"Acme"} gives displayName "Acme",
 * segment MID_MARKET and all four amounts 0.
 */
@Serializable
data class RhysCreateAccountRequest(
    val accountId: String? = null,
    val customerId: String? = null,
    val legalName: String,
    val displayName: String = legalName,
    val segment: String = "MID_MARKET",
    val industry: String = "Enterprise Technology & Operations",
    val country: String = "New Zealand",
    val website: String? = null,
    val accountStatus: String = "ACTIVE_PROSPECT",
    val icpFitScore: Int = 80,
    val readinessScore: Int = 75,
    val relationshipWarmth: String = "WARM",
    val currentFootprintSummary: String = "Registered commercial account in COLTER revenue system.",
    val hasCompletedAssessment: Boolean = false,
    val activeExecutiveSubscriptions: List<String> = emptyList(),
    val contractRenewalDate: String? = null,
    val contractedArrMinor: Long = 0,
    val invoicedRevenueMinor: Long = 0,
    val collectedRevenueMinor: Long = 0,
    val expansionPotentialMinor: Long = 0,
    val currency: String = "NZD",
    val dataClassification: RhysDataClassification? = null
)
