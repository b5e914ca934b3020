/*
 * ProvisioningGuard that rejects only moves into PAYMENT_VERIFIED with a fixed message; any other
 * target state gets null.
 */
package app.host.proof

import app.host.commercial.ProvisioningGuard
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.TenantContext

/** Guard de bloqueo: rechaza la transición a PAYMENT_VERIFIED. */
internal object PaymentGuard : ProvisioningGuard {
    /**
     * The decision reads only toState; context and reference never affect it.
     */
    override fun check(
        context: TenantContext,
        reference: String,
        toState: CommercialProvisioningState,
    ): String? = if (toState == CommercialProvisioningState.PAYMENT_VERIFIED)
        "shadow payment evidence not verified yet" else null
}
