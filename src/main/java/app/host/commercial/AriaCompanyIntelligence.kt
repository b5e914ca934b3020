/*
 * Holds a serializable snapshot of a company's commercial profile: positioning text, product
 * entries, customer and prospect counts, approved claims, goals and evidence sources.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only companyName has a default, so decoding fails when any other property is absent;
 * lastValidatedAt stays a plain, unparsed string.
 */
@Serializable
data class AriaCompanyIntelligence(
    val companyName: String = "ACME HOLDINGS",
    val positioningHeadline: String,
    val positioningSummary: String,
    val products: List<AriaCompanyProductIntelligence>,
    val activeCustomersCount: Int,
    val activeProspectsCount: Int,
    val currentTractionSummary: String,
    val approvedPublicClaims: List<String>,
    val commercialGoals: List<String>,
    val evidenceSources: List<String>,
    val lastValidatedAt: String,
)
