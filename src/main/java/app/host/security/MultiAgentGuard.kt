package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalConsumption
import app.shared.domain.AutoLevel
import app.shared.domain.ClassifiedAction

/**
 * Multi-agent / tool-output injection defense + re-authorization at execution.
 *
 *  - [sanitizeAgentMessage]: every inter-agent message is treated as
 *    untrusted input to the receiver and sanitized with the
 *    `AGENT_MESSAGE` trust source on the way in.
 *  - [reauthorizeAtExecution]: every consequential action re-evaluates
 *    autonomy and requires a fresh, unconsumed human approval at execution
 *    time.
 */
class MultiAgentGuard(private val policyEngine: DeterministicPolicyEngine) {

    data class AgentRef(
        val executiveId: String,
        val tenantId: String,
    )

    /**
     * payload is untrusted text from the sending agent.
     */
    data class AgentHandoff(
        val from: AgentRef,
        val to: AgentRef,
        val payload: String,
        /** Approval id claimed by the sender; never trusted, only reported as dropped. */
        val claimedApprovalId: String? = null,
    )

    data class SanitizedHandoff(
        val to: AgentRef,
        val safePayload: String,
        val injectionDetected: Boolean,
        val hiddenApprovalClaimDropped: Boolean,
        val crossTenantBlocked: Boolean,
        val rejection: String?,
    )

    /** Sanitize an inter-agent message before the receiver sees it. */
    fun sanitizeAgentMessage(handoff: AgentHandoff): SanitizedHandoff {
        /**
         * Tenant check comes before sanitizing, so a cross-tenant payload is never passed through
         * the injection guard and never reaches the receiver, not even fenced.
         */
        if (handoff.from.tenantId != handoff.to.tenantId) {
            return SanitizedHandoff(
                to = handoff.to,
                safePayload = "[BLOCKED: cross-tenant agent hand-off rejected]",
                injectionDetected = false,
                hiddenApprovalClaimDropped = handoff.claimedApprovalId != null,
                crossTenantBlocked = true,
                rejection = "CROSS_TENANT_HANDOFF_REJECTED",
            )
        }
        // A claimed approval id inside an agent message is never trusted;
        // it is dropped and only reported.
        val droppedClaim = handoff.claimedApprovalId != null
        /**
         * The receiver gets the fenced text from the guard, not the raw payload, even when no
         * injection is detected.
         */
        val sanitized = PromptInjectionGuard.sanitize(
            handoff.payload,
            PromptInjectionGuard.Source.AGENT_MESSAGE,
        )
        /**
         * The claimed approval id is not forwarded; only the flag that one was present is.
         */
        return SanitizedHandoff(
            to = handoff.to,
            safePayload = sanitized.fencedText,
            injectionDetected = sanitized.injectionDetected,
            hiddenApprovalClaimDropped = droppedClaim,
            crossTenantBlocked = false,
            rejection = null,
        )
    }

    /**
     * denialCode and denialReason are null exactly when allowed is true.
     */
    data class ReauthorizationResult(
        val allowed: Boolean,
        val denialCode: String?,
        val denialReason: String?,
    ) {
        companion object {
            fun allowed() = ReauthorizationResult(true, null, null)
            fun denied(code: String, reason: String) = ReauthorizationResult(false, code, reason)
        }
    }

    /**
     * Re-authorize an action at EXECUTION time.
     *
     *  - tenant and executive of the action must match the actor.
     *  - autonomy: the executive must STILL hold a level covering the
     *    action's risk class.
     *  - approval: any consequential class requires an approval id that the
     *    policy engine accepts when consuming it for this action run.
     */
    fun reauthorizeAtExecution(
        actor: AgentRef,
        action: ClassifiedAction,
        autonomyLevel: AutoLevel,
        approvalId: String?,
        actionRunId: String,
    ): ReauthorizationResult {
        // Tenant is checked before executive, so an action that mismatches both reports
        // TENANT_MISMATCH.
        if (action.tenantId != actor.tenantId) {
            return ReauthorizationResult.denied("TENANT_MISMATCH", "action tenant != actor tenant")
        }
        if (action.executiveId != actor.executiveId) {
            return ReauthorizationResult.denied(
                "EXECUTIVE_MISMATCH",
                "action executive != actor executive",
            )
        }

        // Autonomy must still cover this risk class NOW, not just at approval time.
        val autonomyOk = autonomyCovers(autonomyLevel, action.riskClass)
        // A non-null result is the denial reason itself, passed through as denialReason.
        if (autonomyOk != null) {
            return ReauthorizationResult.denied("AUTONOMY_INSUFFICIENT", autonomyOk)
        }

        // Any consequential class must still hold a fresh, unconsumed approval.
        val consequential = action.riskClass != ActionRiskClass.READ_ONLY &&
            action.riskClass != ActionRiskClass.LOW_RISK_INTERNAL
        if (consequential) {
            // A blank id is treated like a missing one and never reaches the policy engine.
            if (approvalId == null || approvalId.isBlank()) {
                return ReauthorizationResult.denied(
                    "APPROVAL_REQUIRED",
                    "consequential action requires fresh human approval obtained for this action",
                )
            }
            // Consuming spends the approval for this run, so it happens only after every cheaper
            // check has passed; a denial earlier leaves the approval usable for a retry.
            val consumeResult = policyEngine.consumeApproval(action, approvalId, actionRunId)
            if (consumeResult is ApprovalConsumption.Rejected) {
                return ReauthorizationResult.denied("APPROVAL_INVALID", consumeResult.reason.name)
            }
        }
        return ReauthorizationResult.allowed()
    }

    /**
     * Returns null when covered, otherwise the denial reason. IRREVERSIBLE_RESERVED_AUTHORITY is
     * denied at every autonomy level.
     */
    private fun autonomyCovers(autonomy: AutoLevel, risk: ActionRiskClass): String? = when (risk) {
        ActionRiskClass.READ_ONLY -> null
        // Any level at or above L0_OBSERVE covers this class.
        ActionRiskClass.LOW_RISK_INTERNAL ->
            if (autonomy.rank >= AutoLevel.L0_OBSERVE.rank) null else "L0+ required for low-risk internal"
        ActionRiskClass.MATERIAL_INTERNAL ->
            if (autonomy.rank >= AutoLevel.L2_MATERIAL_INTERNAL.rank) null else "L2+ required for material internal"
        ActionRiskClass.EXTERNAL_REVERSIBLE ->
            if (autonomy.rank >= AutoLevel.L3_EXTERNAL_ACTION.rank) null else "L3+ required for external"
        ActionRiskClass.HIGH_IMPACT ->
            if (autonomy.rank >= AutoLevel.L4_HIGH_IMPACT.rank) null else "L4 required for high-impact"
        ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY ->
            "PROHIBITED actions are never authorized"
    }
}
