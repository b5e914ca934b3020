/*
 * Holds one commercial offer's product, owner, pricing in minor currency units, billing and tax
 * terms, and checkout or custom-quote flags as serializable data.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, currency may be omitted and then defaults to NZD; no other property has a
 * default, including the nullable price.
 */
@Serializable
data class RhysCommercialOfferSpec(
    val productKey: String,
    val displayName: String,
    val owningExecutiveId: String,
    val offerCategory: String,
    val pricingStatus: String,
    val standardPriceMinor: Long?,
    val currency: String = "NZD",
    val billingInterval: String,
    val taxTreatment: String,
    val approvedPriceSummary: String,
    val targetIcpSummary: String,
    val calderMarginAssessment: String,
    val selfServeCheckoutEnabled: Boolean,
    val requiresFounderCustomQuote: Boolean,
)
