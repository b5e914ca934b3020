package app.shared.domain

/** Outcome of resolving a caller's tenant: the effective membership, or a denial. */
sealed class TenantContextResolution {
    /**
     * Resolved carries a TenantMembership, not a TenantContext, whatever the property is called.
     */
    data class Resolved(val context: TenantMembership) : TenantContextResolution()

    data class Denied(val reason: TenantDenialReason, val detail: String) : TenantContextResolution()
}
