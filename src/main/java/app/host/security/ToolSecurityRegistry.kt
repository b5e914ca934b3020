/*
 * Holds security metadata by tool id and turns a lookup plus caller context into an authorization
 * decision, denying any unregistered id. The personal-owner overload allows only one fixed
 * read-only tool, after checking its metadata and the owner's authority. The human overload checks
 * tenant, prohibition and role in that order, then sends any risk class other than READ_ONLY to
 * approval.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import kotlinx.datetime.Instant

class ToolSecurityRegistry {
    /**
     * The map is insertion-ordered, so all() yields tools in first-registration order.
     * Re-registering an id replaces its metadata but keeps its position.
     */
    private val byId = linkedMapOf<String, ToolSecurityMetadata>()

    fun register(meta: ToolSecurityMetadata) {
        byId[meta.toolId] = meta
    }

    fun registerAll(metas: Collection<ToolSecurityMetadata>) {
        metas.forEach { byId[it.toolId] = it }
    }

    fun forTool(toolId: String): ToolSecurityMetadata? = byId[toolId]

    fun all(): Collection<ToolSecurityMetadata> = byId.values

    /**
     * Allows only `tool.git.status` with fixed read-only metadata for a personal owner whose
     * authority is complete and unexpired.
     *
     * Any other tool, scope, tenant, role, limit, or expiry returns [ToolAuthzDecision.Denied].
     */
    internal fun authorize(
        toolId: String,
        owner: PersonalWorkspaceReadAuthority,
        now: Instant,
    ): ToolAuthzDecision {
        val meta = forTool(toolId) ?: return ToolAuthzDecision.Denied("tool is not registered")
        // Every clause must hold. For example, a timeoutSeconds of 0 or 61, or a tenant missing
        // from a non-empty allowedTenants set, leads to a denial.
        val fixedReadOnly =
            owner.accountId.isNotBlank() && owner.tenantId.isNotBlank() &&
                owner.workspaceId.isNotBlank() && now < owner.expiresAt &&
                toolId == "tool.git.status" && meta.writeScope == WriteScope.READ_ONLY &&
                meta.approvalClass == ActionRiskClass.READ_ONLY &&
                meta.resourceScope == "worktree:session" &&
                HumanRole.OWNER in meta.allowedCallerRoles &&
                (meta.allowedTenants.isEmpty() || owner.tenantId in meta.allowedTenants) &&
                meta.rateLimitPerMinute > 0 && meta.timeoutSeconds in 1L..60L &&
                meta.costLimitMicroUsd >= 0
        return if (fixedReadOnly) ToolAuthzDecision.Allowed(meta)
        else ToolAuthzDecision.Denied("personal read-only tool authority is unavailable")
    }

    fun authorize(
        toolId: String,
        human: AuthenticatedHuman,
        tenantId: String,
        now: Instant,
    ): ToolAuthzDecision {
        val meta = forTool(toolId) ?: return ToolAuthzDecision.Denied("tool $toolId not registered (fail closed)")

        // An empty tenant set allows every tenant.
        if (meta.allowedTenants.isNotEmpty() && tenantId !in meta.allowedTenants) {
            return ToolAuthzDecision.Denied("tool $toolId not permitted for tenant $tenantId")
        }
        if (meta.writeScope == WriteScope.PROHIBITED) {
            return ToolAuthzDecision.Denied("tool $toolId is prohibited")
        }
        // An empty role set allows any role. Otherwise the human needs at least one of the listed
        // roles.
        if (meta.allowedCallerRoles.isNotEmpty() &&
            human.roleMemberships.none { it in meta.allowedCallerRoles }
        ) {
            return ToolAuthzDecision.Denied("no permitted role for tool $toolId")
        }
        // This is reached only after every denial check passes. Any risk class other than
        // READ_ONLY needs approval, even when the write scope is READ_ONLY.
        return if (meta.approvalClass != ActionRiskClass.READ_ONLY) {
            ToolAuthzDecision.RequiresApproval(meta)
        } else {
            ToolAuthzDecision.Allowed(meta)
        }
    }
}
