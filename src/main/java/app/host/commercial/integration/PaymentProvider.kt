package app.host.commercial.integration

import app.shared.domain.TenantContext

/**
 * A payment provider verifies an external payment reference for a tenant.
 */
interface PaymentProvider {
    val providerId: String

    /**
     * Refusals come back as NotVerified, not as exceptions, in the providers shown.
     */
    fun verifyPayment(ctx: TenantContext, paymentReference: String): PaymentVerificationResult
}
