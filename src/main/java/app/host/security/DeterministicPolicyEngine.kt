package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.ApprovalConsumption
import app.shared.domain.ApprovalRejectionReason
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.ClassifiedAction
import app.shared.domain.HumanRole
import app.shared.domain.ProposedAction
import app.shared.domain.StepUpAuthStatus

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The single deterministic authority that classifies every proposed action, enforces the risk
 * floor, checks and validates approval bindings, and confirms kill-switch state. It contains
 * **no model call in any decision**: every method is a deterministic function of its explicit
 * inputs. The model cannot classify its own risk, grant approval, or override any of these rules.
 *
 * Every freeze/kill-switch consultation goes through [FreezeChecker]; this engine never
 * re-implements kill-switch state.
 */
class DeterministicPolicyEngine(
    private val approvalStore: ApprovalBindingStore,
    /** The current policy version; approvals bind to it and stale approvals stop executing. */
    private val policyVersion: String,
    /** Step-up authentication freshness window in seconds. */
    private val stepUpAuthWindowSeconds: Long = 300,
    /** Approval time-to-live in seconds before it expires. */
    private val approvalTtlSeconds: Long = 600,
    /** Source of freeze state; null disables all freeze checks. */
    private val freezeChecker: FreezeChecker? = null,
    private val clock: () -> Instant = { Clock.System.now() },
) {

    /**
     * Deterministically classifies [proposed]. The requested risk class is raised to the
     * inferred floor so the executive cannot self-declare a low class for a consequential action;
     * an irreversible action is raised to at least the High-Impact class. There is no model
     * judgment here, so the model cannot classify its own risk.
     */
    fun classify(proposed: ProposedAction): ClassifiedAction {
        val effectiveRisk = enforceRiskFloor(proposed)
        val requiredAutonomy = effectiveRisk.requiredAutonomy
        val actionHash = actionHashOf(proposed, effectiveRisk)
        return ClassifiedAction(
            executiveId = proposed.executiveId,
            tenantId = proposed.tenantId,
            actionType = proposed.actionType,
            target = proposed.target,
            contentHash = proposed.contentHash,
            riskClass = effectiveRisk,
            policyVersion = policyVersion,
            requiredAutonomy = requiredAutonomy,
            requiresHumanApproval = effectiveRisk.requiresHumanApproval,
            requiresStepUpAuth = effectiveRisk.requiresStepUpAuth,
            actionHash = actionHash,
            timestamp = clock(),
        )
    }

    /**
     * Deterministically grants an approval binding for [action] when [human] carries a live
     * session, tenant membership, the required role, and (where required) fresh step-up
     * authentication. The grant is recorded in the store; nothing here runs a model.
     */
    fun grantApproval(
        action: ClassifiedAction,
        human: AuthenticatedHuman,
        now: Instant = clock(),
    ): ApprovalGrantResult {
        // A frozen channel must not yield a fresh approval: no human or model can grant consent
        // to a blocked action.
        freezeBlockade(action)?.let {
            // The order of the checks below fixes which reason is reported when several fail:
            // freeze first, then session, tenant, role and step-up.
            return ApprovalGrantResult.Rejected(ApprovalRejectionReason.KILL_SWITCH_ENGAGED, it)
        }
        if (!human.isSessionAlive(now)) {
            return ApprovalGrantResult.Rejected(ApprovalRejectionReason.EXPIRED, "session expired")
        }
        if (!human.isMemberOf(action.tenantId)) {
            return ApprovalGrantResult.Rejected(ApprovalRejectionReason.WRONG_TENANT, "human is not a member of action tenant")
        }
        if (!mayRoleApprove(human.roleMemberships, action.riskClass)) {
            // A missing approving role is reported with the step-up reason code. Only the detail
            // text tells the two apart.
            return ApprovalGrantResult.Rejected(ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET, "no role with authority to approve ${action.riskClass}")
        }
        val stepUp = stepUpStatusFor(action, human, now)
        if (!stepUp.isMet) {
            return ApprovalGrantResult.Rejected(ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET, "step-up auth required for ${action.riskClass}")
        }
        val binding = ApprovalBinding(
            approvalId = "appr-${UUID.randomUUID()}",
            tenantId = action.tenantId,
            userId = human.userId,
            executiveId = action.executiveId,
            actionType = action.actionType,
            target = action.target,
            actionHash = action.actionHash,
            contentHash = action.contentHash,
            policyVersion = action.policyVersion,
            timestamp = now,
            expiry = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + approvalTtlSeconds * 1000),
            nonce = UUID.randomUUID().toString(),
            riskClass = action.riskClass,
            stepUpAuthStatus = stepUp,
            state = ApprovalBindingState.GRANTED,
        )
        // The binding is stored before it is returned, so a rejected request never leaves a stored
        // row.
        approvalStore.store(binding)
        return ApprovalGrantResult.Granted(binding)
    }

    /**
     * Returns the deterministic classification rebuilt from a live approval request, or null when
     * the request is missing, not in the requested state, bound to another policy version, or
     * expired. This does **not** grant or consume consent.
     */
    fun classifiedActionForApprovalRequest(
        approvalId: String,
        now: Instant = clock(),
    ): ClassifiedAction? {
        val approval = approvalStore.find(approvalId) ?: return null
        // The expiry test uses >=, so a request is already stale at the exact expiry instant.
        if (approval.state != ApprovalBindingState.REQUESTED ||
            approval.policyVersion != policyVersion ||
            now >= approval.expiry
        ) return null
        return ClassifiedAction(
            executiveId = approval.executiveId,
            tenantId = approval.tenantId,
            actionType = approval.actionType,
            target = approval.target,
            contentHash = approval.contentHash,
            riskClass = approval.riskClass,
            policyVersion = approval.policyVersion,
            requiredAutonomy = approval.riskClass.requiredAutonomy,
            requiresHumanApproval = approval.riskClass.requiresHumanApproval,
            requiresStepUpAuth = approval.riskClass.requiresStepUpAuth,
            actionHash = approval.actionHash,
            timestamp = approval.timestamp,
        )
    }

    /**
     * Checks [action] against the standing kill switches and then attempts to consume approval
     * [approvalId] for exactly one action run. Returns [ApprovalConsumption.Bound] only when the
     * approval still matches every action field, is fresh, has not been denied, and was consumed
     * atomically. An engaged kill switch blocks even a perfectly fresh, unrevoked approval
     * (fail-closed); the approval row is left untouched.
     */
    fun consumeApproval(
        action: ClassifiedAction,
        approvalId: String,
        actionRunId: String,
        now: Instant = clock(),
    ): ApprovalConsumption {
        // Freeze checks run before the store lookup, so a kill switch blocks even an unknown
        // approval id and never touches the approval row.
        freezeBlockade(action)?.let {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.KILL_SWITCH_ENGAGED, it)
        }

        val approval = approvalStore.find(approvalId)
            ?: return ApprovalConsumption.Rejected(ApprovalRejectionReason.NOT_FOUND, "approval id not found")

        // Bind the approval to every load-bearing field of the action.
        if (approval.tenantId != action.tenantId) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.WRONG_TENANT, "approval tenant mismatch")
        }
        // The action hash already covers tenant, content and policy version. The separate checks
        // around it exist to report a specific reason for each mismatch.
        if (approval.actionHash != action.actionHash) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.ACTION_CHANGED, "action hash changed since approval")
        }
        if (approval.contentHash != action.contentHash) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.CONTENT_CHANGED, "content hash changed since approval")
        }
        if (approval.policyVersion != policyVersion || action.policyVersion != policyVersion) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.STALE_POLICY_VERSION, "policy version changed since approval")
        }

        // Denied, never granted, already spent, or expired: it cannot authorize an execution.
        if (approval.state == ApprovalBindingState.DENIED) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.DENIED, "approval was denied")
        }
        if (approval.state == ApprovalBindingState.REQUESTED) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.DENIED, "approval was never granted")
        }
        // The state and consumedAt are both checked, so a row with a consumption timestamp counts
        // as spent even if its state was not updated.
        if (approval.state == ApprovalBindingState.CONSUMED || approval.consumedAt != null) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.ALREADY_CONSUMED, "approval already consumed (single-use)")
        }
        val fresh = approval.isFresh(now)
        if (!fresh) {
            return ApprovalConsumption.Rejected(ApprovalRejectionReason.EXPIRED, "approval expired")
        }

        // The store call is the final race check. A null result means another execution consumed
        // or replaced the row between the find above and this point, and it is reported as already
        // consumed.
        val consumed = approvalStore.consumeIfFresh(
            approval,
            now,
            actionRunId,
        ) ?: return ApprovalConsumption.Rejected(
            ApprovalRejectionReason.ALREADY_CONSUMED,
            "approval was consumed or replaced by another execution",
        )
        return ApprovalConsumption.Bound(consumed)
    }

    /**
     * Returns the specific blocking freeze's detail when a standing kill switch engages for this
     * action, or null when no freeze applies. Fail-closed: any engaged freeze that could cover the
     * action blocks it. A null [freezeChecker] means no freeze is in use and is treated as "not
     * engaged".
     */
    private fun freezeBlockade(action: ClassifiedAction): String? {
        // With no checker, every action passes as not frozen.
        val checker = freezeChecker ?: return null
        if (checker.isEngaged(KillSwitchFreeze.TENANT_FREEZE, action.tenantId)) {
            return "tenant freeze engaged for ${action.tenantId}"
        }
        if (checker.isEngaged(KillSwitchFreeze.EXECUTIVE_FREEZE, action.executiveId)) {
            return "executive freeze engaged for ${action.executiveId}"
        }
        // An action counts as external by its effective risk class, by prefix, or by the
        // classifier's external rules. A High-Impact "email." action is still caught by the global
        // and outreach freezes.
        val isExternal = action.riskClass == ActionRiskClass.EXTERNAL_REVERSIBLE ||
            isExternalAction(action.actionType.lowercase(), action.target.lowercase()) ||
            action.actionType.startsWith("email.") ||
            action.actionType.startsWith("publish.") ||
            action.actionType.startsWith("external.")
        if (isExternal) {
            if (checker.isEngaged(KillSwitchFreeze.GLOBAL_EXTERNAL_ACTION_FREEZE)) {
                return "global external action freeze engaged"
            }
            if (checker.isEngaged(KillSwitchFreeze.OUTREACH_FREEZE, action.tenantId)) {
                return "outreach freeze engaged for ${action.tenantId}"
            }
        }
        // These payment prefixes are checked independently of the external test, so one action can
        // fall under several freezes. The first engaged freeze in this order is the one reported.
        val isPayment = isMoneyMovement(action.actionType.lowercase()) ||
            action.actionType.startsWith("money.") ||
            action.actionType.startsWith("payment.") ||
            action.actionType.startsWith("refund.") ||
            action.actionType.startsWith("transfer.")
        if (isPayment && checker.isEngaged(KillSwitchFreeze.PAYMENT_FREEZE, action.tenantId)) {
            return "payment freeze engaged for ${action.tenantId}"
        }
        return null
    }

    // -------------------------------------------------------------------------------------------
    // Deterministic risk classifier. Rule-based only — never a model call.
    //
    // It is monotone: the effective risk is max(requested, inferred), so a proposer can never
    // downgrade an action to dodge a gate.
    // -------------------------------------------------------------------------------------------

    private fun enforceRiskFloor(proposed: ProposedAction): ActionRiskClass {
        val inferred = inferRisk(proposed)
        // Ties keep the requested class. For example, requested MATERIAL_INTERNAL with inferred
        // READ_ONLY stays MATERIAL_INTERNAL, so a proposer can only raise risk.
        val effective = if (inferred.rank > proposed.requestedRiskClass.rank) inferred else proposed.requestedRiskClass
        // An irreversible action is raised to at least the High-Impact class.
        if (!proposed.reversible && effective != ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY) {
            // A reversible=false action ranked below HIGH_IMPACT, such as LOW_RISK_INTERNAL,
            // becomes HIGH_IMPACT. Classes at or above it are kept as they are.
            return if (effective.rank >= ActionRiskClass.HIGH_IMPACT.rank) effective else ActionRiskClass.HIGH_IMPACT
        }
        return effective
    }

    private fun inferRisk(proposed: ProposedAction): ActionRiskClass {
        // Matching is case-insensitive, so "EMAIL.Send" is classified like "email.send".
        val t = proposed.actionType.lowercase()
        val target = proposed.target.lowercase()
        // Branch order sets precedence: the first match wins. For example, "payment.send.publish"
        // matches money movement before external and becomes HIGH_IMPACT.
        return when {
            isReservedAuthority(t, target) -> ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY
            isMoneyMovement(t) || isLegalAcceptance(t) || isSecurityAdmin(t) || isDataDeletion(t) -> ActionRiskClass.HIGH_IMPACT
            isExternalAction(t, target) -> ActionRiskClass.EXTERNAL_REVERSIBLE
            isMaterialInternal(t) -> ActionRiskClass.MATERIAL_INTERNAL
            isLowRiskInternal(t) -> ActionRiskClass.LOW_RISK_INTERNAL
            else -> ActionRiskClass.READ_ONLY
        }
    }

    // A kill-switch action counts as reserved only when it loosens the switch, meaning disable,
    // remove or lift. Engaging one is not matched here. The target argument is not consulted.
    private fun isReservedAuthority(t: String, target: String): Boolean =
        t.contains("policy-version") ||
            t.contains("constitutional") ||
            t.contains("tenant-boundary") ||
            (t.contains("kill-switch") && (t.contains("disable") || t.contains("remove") || t.contains("lift"))) ||
            t.contains("external-outreach-enable")

    private fun isMoneyMovement(t: String): Boolean =
        t.startsWith("money.") || t.contains("payment.send") || t.contains("refund.issue") || t.contains("transfer")

    private fun isLegalAcceptance(t: String): Boolean =
        t.contains("legal.accept") || t.contains("contract.sign") || t.contains("contract.accept")

    private fun isSecurityAdmin(t: String): Boolean =
        t.startsWith("iam.") ||
            t.contains("security.admin") ||
            t.contains("role.change") ||
            (t.contains("autonomy.change") && (t.contains("l3") || t.contains("l4")))

    private fun isDataDeletion(t: String): Boolean =
        t.contains("data.delete") || t.contains("customer.delete") || t.contains("tenant.delete")

    private fun isExternalAction(t: String, target: String): Boolean =
        t.startsWith("email.") ||
            t.startsWith("outreach.") ||
            t.contains("publish") ||
            (t.contains("crm.") && t.contains("write")) ||
            target.startsWith("external:") ||
            t.contains("third-party")

    private fun isMaterialInternal(t: String): Boolean =
        t.contains("mandate.change") || t.contains("strategy.change") || t.contains("budget.commit") || (t.contains("spend.change") && t.contains("material"))

    private fun isLowRiskInternal(t: String): Boolean =
        t.startsWith("draft.") || t.startsWith("internal.update") || t.contains("note.create")

    private fun mayRoleApprove(roles: List<HumanRole>, risk: ActionRiskClass): Boolean {
        // Classes that need no human approval pass for any role list, including an empty one.
        if (!risk.requiresHumanApproval) return true
        // A consequential action needs at least one role with authority to grant consent.
        return roles.any { it.mayApproveConsequential }
    }

    private fun stepUpStatusFor(
        action: ClassifiedAction,
        human: AuthenticatedHuman,
        now: Instant,
    ): StepUpAuthStatus = when {
        // When no step-up is required, NONE_REQUIRED counts as met for the check in grantApproval.
        !action.requiresStepUpAuth -> StepUpAuthStatus.NONE_REQUIRED
        human.hasFreshStepUpAuth(now, stepUpAuthWindowSeconds) -> StepUpAuthStatus.VERIFIED
        else -> StepUpAuthStatus.REQUIRED_NOT_MET
    }

    /** Stable hash of the load-bearing action fields: any change to them invalidates consent. */
    private fun actionHashOf(proposed: ProposedAction, risk: ActionRiskClass): String {
        // Fields are joined with "|" and nothing is escaped, so a field containing "|" can shift
        // bytes into its neighbour and still produce the same hash. The policy version and
        // effective risk name are included, so a version bump or a raised risk class changes the
        // hash and voids earlier approvals.
        val canonical = listOf(
            proposed.executiveId,
            proposed.tenantId,
            proposed.actionType,
            proposed.target,
            proposed.contentHash,
            risk.name,
            policyVersion,
        ).joinToString("|")
        // The joined string is encoded with the platform default charset, so non-ASCII fields hash
        // the same only where both sides share that default. Each byte renders as two lowercase
        // hex digits, giving a 64-character hash.
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
