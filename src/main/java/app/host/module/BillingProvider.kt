package app.host.module

import app.shared.contracts.http.CheckoutResultDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.SubscriptionStatusDto

/**
 * Provider-agnostic billing contract.
 */
interface BillingProvider {

    /**
     * Starts a checkout for the given offer and returns the provider's result as a shared contract
     * DTO.
     */
    fun startCheckout(offer: CommercialOfferDto): CheckoutResultDto

    /**
     * Map a raw provider status string to the canonical SubscriptionStatusDto.
     */
    fun mapExternalStatus(externalStatus: String): SubscriptionStatusDto
}
