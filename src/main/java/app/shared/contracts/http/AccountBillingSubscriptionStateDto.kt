/*
 * Every field but tenantId has a default, so a record holding only a tenant id decodes with no
 * plan, no price, empty package and module lists, and both flags false.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The control plane's billing view of one tenant's subscription; period end is epoch millis. */
@Serializable
data class AccountBillingSubscriptionStateDto(
    val tenantId: String,
    val subscriptionId: String? = null,
    val planKey: String? = null,
    val status: SubscriptionStatusDto? = null,
    val currentPeriodEndMillis: Long? = null,
    val activeExecutivePackages: List<String> = emptyList(),
    val activeModules: List<String> = emptyList(),
    val priceAmountMinor: Long? = null,
    val priceCurrency: String? = null,
    val priceInterval: PriceInterval? = null,
    val providerCustomerBound: Boolean = false,
    val portalAvailable: Boolean = false,
) {
    /**
     * Serialized by constant name, so renaming MONTH or YEAR changes the wire values.
     */
    @Serializable
    enum class PriceInterval { MONTH, YEAR }
}
