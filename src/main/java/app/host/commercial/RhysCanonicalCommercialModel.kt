/*
 * Carries commercial reference data as one serializable value: offers, regions, currencies,
 * ordered sales stages, contract and payment states, policy summaries and customer counts.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, only primaryCurrency and approvedStandardDiscountMaxPct may be missing, falling
 * back to NZD and 0; any other absent field makes decoding fail.
 */
@Serializable
data class RhysCanonicalCommercialModel(
    val primaryCurrency: String = "NZD",
    val supportedRegions: List<String>,
    val supportedCurrencies: List<String>,
    val offers: List<RhysCommercialOfferSpec>,
    val targetIcps: List<String>,
    val qualificationRules: List<String>,
    val approvedStandardDiscountMaxPct: Int = 0,
    val discountPolicySummary: String,
    val dealAuthoritySummary: String,
    val salesStagesOrdered: List<String>,
    val terminalStages: List<String>,
    val customerTypes: List<String>,
    val contractStatuses: List<String>,
    val paymentStates: List<String>,
    val calderMarginBaselineSummary: String,
    val explicitMissingCommercialFacts: List<String>,
    val currentPayingOrCommittedCustomersCount: Int,
    val activeProspectsCount: Int,
    val designPartnersCount: Int
)
