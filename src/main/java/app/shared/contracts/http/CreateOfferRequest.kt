package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Every offer type other than FREE must name a three-letter currency. */
@Serializable
data class CreateOfferRequest(
    val idempotencyKey: String,
    val moduleId: String,
    val name: String,
    val description: String,
    val offerType: OfferTypeDto,
    val billingMetric: BillingMetricDto,
    val currency: String? = null,
    val monthlyAmountMinor: Long? = null,
    val annualAmountMinor: Long? = null,
    val trialDays: Int? = null,
    val includedQuantity: Long? = null,
    val usageUnit: String? = null,
    val visibility: CatalogueVisibilityDto = CatalogueVisibilityDto.PUBLIC,
    val sortOrder: Int = 0,
)
