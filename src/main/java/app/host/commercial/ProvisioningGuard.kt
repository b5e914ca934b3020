/*
 * Single-method interface that takes a tenant context, an executive id and a target provisioning
 * state, and returns a nullable string.
 */
package app.host.commercial

import app.shared.domain.CommercialProvisioningState
import app.shared.domain.TenantContext

/**
 * Guard validazioni provisioning.
 */
fun interface ProvisioningGuard {
    fun check(ctx: TenantContext, executiveId: String, toState: CommercialProvisioningState): String?

    companion object {
        // Ignores all three arguments and always returns null.
        val NONE = ProvisioningGuard { _, _, _ -> null }
    }
}
