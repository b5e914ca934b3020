package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** HQ billing view; every billing field stays at its default when no subscription is known. */
@Serializable
data class HqBillingDto(
    val cpConfigured: Boolean,
    val subscriptionId: String? = null,
    val planKey: String? = null,
    val status: String? = null,
    val currentPeriodEnd: Instant? = null,
    val activeExecutivePackages: List<String> = emptyList(),
    val activeModules: List<String> = emptyList(),
    val priceAmountMinor: Long? = null,
    val priceCurrency: String? = null,
    val priceInterval: String? = null,
    val providerCustomerBound: Boolean = false,
    val portalAvailable: Boolean = false,
    val observedAt: Instant,
)
