package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Bootstrap for the owner/operator account.
 *
 * The first authenticated principal becomes OWNER with an L4_HIGH_IMPACT
 * autonomy ceiling. The bootstrap is FENCED:
 *
 *   • The tenant must exist and be ACTIVE.
 *   • If another user already holds an effective OWNER membership for the tenant,
 *     bootstrap does not grant OWNER to this principal.
 *   • The Entra tenant id on the principal must match the Entra tenant id stored
 *     on the provisioned tenant record.
 *   • Every grant is audit-logged through the SecurityAuditService.
 *
 * This service does NOT itself decide which user authenticates; that's the
 * caller's job (the authentication layer).
 */
class InitialOwnerBootstrap(
    private val repo: TenantMembershipRepository,
    private val audit: SecurityAuditService,
    private val clock: () -> Instant = { Clock.System.now() }
) {

    sealed class Outcome {
        data class OwnerProvisioned(
            val userId: String,
            val tenantExternalId: String,
            val membership: TenantMembership,
            val auditRef: String
        ) : Outcome()
        data class OwnerAlreadyExists(
            val tenantExternalId: String,
            val existingOwnerUserId: String
        ) : Outcome()
        data class EntraTenantMismatch(
            val tenantExternalId: String,
            val principalEntraTenantId: String
        ) : Outcome()
        data class TenantNotActive(val tenantExternalId: String) : Outcome()
    }

    fun bootstrap(
        principalUserId: String,
        principalEntraTenantId: String,
        principalDisplayName: String,
        tenantExternalId: String
    ): Outcome {
        // One timestamp is shared by the membership lookups, both membership times, the audit
        // entry and the reference, so they all agree.
        val now = clock()

        // A tenant that is missing and one that is not ACTIVE return the same outcome, so callers
        // cannot tell them apart.
        val tenant = repo.findTenant(tenantExternalId) ?: return Outcome.TenantNotActive(tenantExternalId)
        if (tenant.status != ProvisionedTenantStatus.ACTIVE)
            return Outcome.TenantNotActive(tenantExternalId)

        // The comparison is exact and case-sensitive, and it runs before any lookup of owners.
        if (tenant.entraTenantId != principalEntraTenantId)
            return Outcome.EntraTenantMismatch(tenantExternalId, principalEntraTenantId)

        // Already an OWNER for the same user → idempotent.
        val existingOwner = repo.effectiveMembershipsFor(principalUserId, now)
            .filter { it.tenantExternalId == tenantExternalId && it.roles.contains(HumanRole.OWNER) }
        // The check against other owners runs before the idempotent return, so a principal who
        // already owns the tenant still gets OWNER back when no other user holds OWNER, because
        // anyOwner is then null or this same user.
        val anyOwner = anyOwnerForTenant(tenantExternalId, now)
        if (anyOwner != null && anyOwner.userId != principalUserId)
            return Outcome.OwnerAlreadyExists(tenantExternalId, anyOwner.userId)

        // A repeat call for an existing owner writes nothing and records no audit entry; only its
        // reference is built, with phase "idempotent".
        if (existingOwner.isNotEmpty()) {
            val existing = existingOwner.first()
            val ref = auditRef(now, principalUserId, tenantExternalId, "idempotent")
            return Outcome.OwnerProvisioned(principalUserId, tenantExternalId, existing, ref)
        }

        // Provision the OWNER membership.
        repo.upsertPrincipal(
            principalUserId,
            principalEntraTenantId,
            principalDisplayName,
            now
        )
        val membership = TenantMembership(
            principalUserId,
            tenantExternalId,
            listOf(HumanRole.OWNER),
            MembershipStatus.ACTIVE,
            AutoLevel.L4_HIGH_IMPACT,
            now,
            now,
            null,
            "initial-owner-bootstrap"
        )
        // The membership is written before the audit entry, so a failure in audit.record leaves
        // the grant stored without its log entry.
        repo.upsertMembership(membership)
        val ref = auditRef(now, principalUserId, tenantExternalId, "granted")
        audit.record(
            type = SecurityAuditType.ROLE_CHANGE,
            tenantId = tenantExternalId,
            actorUserId = principalUserId,
            source = "initial-owner-bootstrap",
            result = AuditResult.SUCCESS,
            approvalRefs = listOf(ref),
            detail = "BOOTSTRAP granted OWNER + L4 autonomy ceiling to first authenticated principal",
            at = java.time.Instant.ofEpochMilli(now.toEpochMilliseconds())
        )
        return Outcome.OwnerProvisioned(principalUserId, tenantExternalId, membership, ref)
    }

    private fun anyOwnerForTenant(tenantExternalId: String, now: Instant): TenantMembership? =
        repo.effectiveOwnersForTenant(tenantExternalId, now).firstOrNull()

    // For example, a grant at epoch millisecond 1000 for user u in tenant t gives
    // "initial-owner:granted:t:u:1000".
    private fun auditRef(now: Instant, userId: String, tenant: String, phase: String): String =
        "initial-owner:$phase:$tenant:$userId:${now.toEpochMilliseconds()}"
}
