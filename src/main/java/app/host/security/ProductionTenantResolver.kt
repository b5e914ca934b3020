/*
 * Decides which application tenant a caller may act in, or why it is refused. resolve picks one of
 * two paths from the hint and turns an SQLException from either path into an unavailable-store
 * denial. The named-tenant path checks, in order, that the tenant is provisioned, that it is
 * active, that it is bound to the token's Entra tenant, and that the caller holds an effective
 * membership there. The no-hint path keeps the caller's effective memberships whose tenant passes
 * the same active and Entra checks. Both paths only read through the repository.
 */
package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.sql.SQLException

/**
 * Resolves the application tenant a hosted caller acts in from durable memberships only. The
 * token's Entra tenant must be the one the application tenant is bound to; a requested tenant is a
 * hint that must be backed by an effective membership, never a grant.
 */
class ProductionTenantResolver(private val repository: TenantMembershipRepository) {
    /**
     * A null, empty or whitespace-only hint takes the no-hint path. Only SQLException is caught,
     * and the denial message never includes its detail. now is read once per call, so every
     * membership check in one resolution uses the same instant.
     */
    fun resolve(
        userId: String,
        entraTenantId: String,
        requestedTenantId: String?,
        now: Instant = Clock.System.now(),
    ): TenantContextResolution = try {
        if (requestedTenantId.isNullOrBlank()) resolveWithoutHint(userId, entraTenantId, now)
        else resolveTenant(userId, entraTenantId, requestedTenantId, now)
    } catch (failure: SQLException) {
        TenantContextResolution.Denied(TenantDenialReason.MEMBERSHIP_UNAVAILABLE, "membership store unavailable")
    }

    private fun resolveTenant(userId: String, entraTenantId: String, tenantId: String, now: Instant): TenantContextResolution {
        val tenant = repository.findTenant(tenantId)
            ?: return TenantContextResolution.Denied(TenantDenialReason.TENANT_NOT_FOUND, "tenant $tenantId is not provisioned")
        // The status check comes before the Entra binding check, so an inactive tenant reports
        // TENANT_NOT_ACTIVE even when the token's Entra tenant also differs.
        if (tenant.status != ProvisionedTenantStatus.ACTIVE) {
            return TenantContextResolution.Denied(TenantDenialReason.TENANT_NOT_ACTIVE, "tenant $tenantId is ${tenant.status}")
        }
        if (tenant.entraTenantId != entraTenantId) {
            return TenantContextResolution.Denied(TenantDenialReason.ENTRA_TENANT_MISMATCH, "token tenant is not bound to $tenantId")
        }
        // Effectiveness is decided by the repository for the given instant. The first effective
        // membership whose external tenant id matches resolves the call.
        repository.effectiveMembershipsFor(userId, now).firstOrNull { it.tenantExternalId == tenantId }
            ?.let { return TenantContextResolution.Resolved(it) }
        // This second query only picks the denial reason. If a row for the user exists but is not
        // effective at now, the result is MEMBERSHIP_NOT_EFFECTIVE. If there is no row at all, it
        // is NO_MEMBERSHIP.
        return if (repository.membershipsForTenant(tenantId).any { it.userId == userId }) {
            TenantContextResolution.Denied(TenantDenialReason.MEMBERSHIP_NOT_EFFECTIVE, "membership in $tenantId is not in effect")
        } else {
            TenantContextResolution.Denied(TenantDenialReason.NO_MEMBERSHIP, "no membership in $tenantId")
        }
    }

    // Without a hint the caller must hold exactly one effective membership under its Entra tenant.
    private fun resolveWithoutHint(userId: String, entraTenantId: String, now: Instant): TenantContextResolution {
        // Each effective membership costs one tenant lookup. An unprovisioned tenant makes the let
        // return null, and null == true is false, so that membership is dropped.
        val candidates = repository.effectiveMembershipsFor(userId, now).filter { membership ->
            repository.findTenant(membership.tenantExternalId)?.let {
                it.status == ProvisionedTenantStatus.ACTIVE && it.entraTenantId == entraTenantId
            } == true
        }
        // For example, two active memberships under the same Entra tenant give a size of 2 and a
        // denial. Zero and several share the NO_MEMBERSHIP reason and differ only in the message.
        return when (candidates.size) {
            1 -> TenantContextResolution.Resolved(candidates.single())
            0 -> TenantContextResolution.Denied(TenantDenialReason.NO_MEMBERSHIP, "no effective membership")
            else -> TenantContextResolution.Denied(TenantDenialReason.NO_MEMBERSHIP, "several memberships; a tenant must be named")
        }
    }
}
