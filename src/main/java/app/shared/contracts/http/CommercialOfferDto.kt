package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Amounts are in minor units of [currency]: 1999 is 19.99. */
@Serializable
data class CommercialOfferDto(
    val id: String,
    val moduleId: String,
    val name: String,
    val description: String,
    val offerType: OfferTypeDto,
    val status: OfferStatusDto,
    val billingMetric: BillingMetricDto,
    val currency: String? = null,
    val monthlyAmountMinor: Long? = null,
    val annualAmountMinor: Long? = null,
    val trialDays: Int? = null,
    val includedQuantity: Long? = null,
    val usageUnit: String? = null,
    val visibility: CatalogueVisibilityDto,
    val isPublic: Boolean,
    val sortOrder: Int,
    val startsAt: Instant? = null,
    val endsAt: Instant? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
