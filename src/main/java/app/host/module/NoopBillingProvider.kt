/*
 * BillingProvider that contacts no external service and answers every call with a fail-closed
 * result.
 */
package app.host.module

import app.shared.contracts.http.CheckoutResultDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.SubscriptionStatusDto

object NoopBillingProvider : BillingProvider {
    override fun startCheckout(offer: CommercialOfferDto): CheckoutResultDto = CheckoutResultDto(false, null, null, "paid billing is not configured - no billing provider available (fail closed)")
    /**
     * Any external status, known or not, maps to EXPIRED.
     */
    override fun mapExternalStatus(externalStatus: String): SubscriptionStatusDto = SubscriptionStatusDto.EXPIRED
}
