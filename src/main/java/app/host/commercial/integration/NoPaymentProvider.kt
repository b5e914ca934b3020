package app.host.commercial.integration

import app.shared.domain.TenantContext

/** The default: no payment provider configured. Verification always NotVerified(reason). */
class NoPaymentProvider : PaymentProvider {
    override val providerId: String = "none"

    /**
     * Returns a result instead of throwing, unlike NoAccountingConnector, so callers see an
     * ordinary refusal.
     */
    override fun verifyPayment(ctx: TenantContext, paymentReference: String): PaymentVerificationResult =
        PaymentVerificationResult.NotVerified("no payment provider configured for tenant ${ctx.tenantId}")
}
