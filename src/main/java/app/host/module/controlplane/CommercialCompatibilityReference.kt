/*
 * Contract for compatibility references whose commercial authorization check returns false for
 * every enforcement mode unless an implementer overrides it.
 */
package app.host.module.controlplane

import app.shared.contracts.http.CommercialEnforcementMode

interface CommercialCompatibilityReference {
    val origin: CompatibilityReferenceOrigin

    val commercialAuthority: CompatibilityReferenceAuthority

    fun canAuthorizeCommercially(mode: CommercialEnforcementMode): Boolean = false
}
