package app.host.hq

import app.host.security.AuditResult
import app.host.security.ProductionTenantResolver
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason

class HqAccessAuthorizer private constructor(
    private val hostedMode: Boolean,
    private val tenantResolver: ProductionTenantResolver?,
    private val targetTenantId: String?,
    private val audit: SecurityAuditService?,
    private val policyVersion: String?,
) {
    /**
     * Hosted instances must be able to resolve tenants against a fixed non-blank target, which
     * resolve relies on.
     */
    init {
        if (hostedMode) {
            require(tenantResolver != null) { "Hosted Founder HQ requires a tenant resolver" }
            require(!targetTenantId.isNullOrBlank()) { "Hosted Founder HQ tenant id is required" }
        }
    }

    fun resolve(human: AuthenticatedHuman): HqAccessResolution {
        // Customer native sessions never satisfy an HQ endpoint.
        if (human.issuer == "colter-native-customer-session") {
            return HqAccessResolution.Denied
        }

        if (!hostedMode) {
            // With no configured tenant, the first non-blank membership is used, so an empty
            // membership list is denied.
            val tenantId = targetTenantId ?: human.tenantMemberships.firstOrNull()?.takeIf(String::isNotBlank)
                ?: return HqAccessResolution.Denied
            return if (human.tenantMemberships.contains(tenantId)) {
                HqAccessResolution.Authorised(HqAccessContext(tenantId, human))
            } else {
                HqAccessResolution.Denied
            }
        }

        // Hosted mode accepts exactly one non-blank membership; zero or several memberships are
        // denied rather than guessing which tenant is meant.
        val externalTenantId = human.tenantMemberships.singleOrNull()?.takeIf { it.isNotBlank() }
            ?: return HqAccessResolution.Denied
        // requireNotNull cannot fail here: init guarantees both values whenever hostedMode is
        // true, and the non-hosted path returned above.
        val resolved = requireNotNull(tenantResolver).resolve(human.userId, externalTenantId, requireNotNull(targetTenantId))
        return when (resolved) {
            is TenantContextResolution.Resolved -> {
                val context = resolved.context
                HqAccessResolution.Authorised(
                    HqAccessContext(
                        tenantId = context.tenantExternalId,
                        human = human.copy(
                            tenantMemberships = listOf(context.tenantExternalId),
                            roles = context.roles,
                        )
                    )
                )
            }
            is TenantContextResolution.Denied -> if (resolved.reason == TenantDenialReason.MEMBERSHIP_UNAVAILABLE) {
                // A membership lookup that could not complete is reported as Unavailable, kept
                // apart from a definite refusal.
                HqAccessResolution.Unavailable
            } else {
                HqAccessResolution.Denied
            }
        }
    }

    /**
     * Only a configured audit service records anything; local instances never audit.
     */
    internal fun recordAccess(context: HqAccessContext, path: String) {
        audit?.record(
            type = SecurityAuditType.TENANT_ACCESS,
            tenantId = context.tenantId,
            userId = context.human.userId,
            result = AuditResult.SUCCESS,
            subject = path,
            policyVersion = policyVersion,
            message = "Founder HQ application membership resolved",
        )
    }

    companion object {
        fun hosted(
            tenantResolver: ProductionTenantResolver,
            tenantId: String = "colter-hq",
            audit: SecurityAuditService? = null,
            policyVersion: String? = null,
        ): HqAccessAuthorizer =
            HqAccessAuthorizer(
                hostedMode = true,
                tenantResolver = tenantResolver,
                targetTenantId = tenantId,
                audit = audit,
                policyVersion = policyVersion,
            )

        fun local(tenantId: String? = null): HqAccessAuthorizer =
            HqAccessAuthorizer(
                hostedMode = false,
                tenantResolver = null,
                targetTenantId = tenantId,
                audit = null,
                policyVersion = null,
            )
    }
}
