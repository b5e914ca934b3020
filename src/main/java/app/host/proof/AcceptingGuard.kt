/*
 * ProvisioningGuard whose check ignores every argument and returns null, so no transition ever
 * receives a rejection message.
 */
package app.host.proof

import app.host.commercial.ProvisioningGuard
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.TenantContext

/** Guard de prueba: acepta todo. */
internal object AcceptingGuard : ProvisioningGuard {
    override fun check(context: TenantContext, reference: String, toState: CommercialProvisioningState): String? = null
}
