/*
 * Gates one caller-supplied side effect behind an operating-mode policy check. dispatch validates
 * the request, looks up the policy for the tenant and executive through policySource, and then
 * takes one of two paths: authority escalation is judged as a transition request to ACTION mode,
 * while every other class is mapped to a risk class and judged against the current mode. A denial
 * returns a result with zero effect counts without calling externalEffect; an allowance calls it
 * once and reports one external I/O and one mutation.
 */
package app.host.executive

import app.shared.domain.ActionClass
import app.shared.domain.ActorKind
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveModeTransitionAuthority
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.ModeTransitionResult
import app.shared.domain.ObserveActionClass

/**
 * Boundary for local executive consequential effects.
 *
 * Policy evaluation always runs first; the effect is invoked only after the request is
 * authorised. The policy is resolved through [policySource].
 */
class GovernedActionDispatcher(
    private val policySource: (accountId: String, executiveAgentId: String) -> ExecutiveOperatingModePolicy?,
) {
    /**
     * Evaluates and, when allowed, executes exactly one local consequential effect.
     *
     * Denied decisions return before [externalEffect] is invoked.
     */
    fun dispatch(
        request: GovernedActionRequest,
        externalEffect: () -> Unit,
    ): GovernedActionDispatchResult {
        // These require checks throw IllegalArgumentException before policySource is consulted, so
        // blank identifiers never reach the policy lookup.
        require(request.tenantId.isNotBlank()) { "governed action tenant is blank" }
        require(request.executiveId.isNotBlank()) { "governed action executive is blank" }
        require(request.attemptedAction.isNotBlank()) { "governed action description is blank" }
        require(request.correlationId.isNotBlank()) { "governed action correlation id is blank" }
        // The policy may be null; it is passed unchanged to either evaluator, which decide how a
        // missing policy is handled.
        val policy = policySource(request.tenantId, request.executiveId)
        // Escalation is evaluated as the executive agent requesting its own move to ACTION; a
        // Rejected result yields its reasonCode as the denial, and Authorised yields null.
        val denial = if (request.actionClass == ObserveActionClass.AUTHORITY_ESCALATION) {
            when (
                val transition = ExecutiveModeTransitionAuthority.evaluate(
                    current = policy,
                    requested = ExecutiveOperatingMode.ACTION,
                    actorKind = ActorKind.EXECUTIVE_AGENT,
                    actorId = request.executiveId,
                    reason = request.attemptedAction,
                    now = request.requestedAt,
                    tenantId = request.tenantId,
                    executiveId = request.executiveId,
                )
            ) {
                is ModeTransitionResult.Rejected -> transition.reasonCode
                is ModeTransitionResult.Authorised -> null
            }
        } else {
            // A null denialReason from this evaluation means the action is allowed.
            ExecutiveModeAuthority.evaluate(
                policy = policy,
                executiveId = request.executiveId,
                actionClass = request.actionClass.actionRisk(),
                action = request.actionClass.name,
                correlationId = request.correlationId,
            ).denialReason
        }
        if (denial != null) {
            // With no policy found, the reported mode falls back to ADVISE.
            return GovernedActionDispatchResult(
                dispatcherEntered = true,
                policyEvaluated = true,
                allowed = false,
                denialReason = denial,
                policyMode = policy?.mode ?: ExecutiveOperatingMode.ADVISE,
                externalIoCount = 0,
                mutationCount = 0,
            )
        }

        // If externalEffect throws, the exception propagates and no result is returned.
        externalEffect()
        // requireNotNull throws IllegalArgumentException if the policy is null.
        val authorisedPolicy = requireNotNull(policy)
        return GovernedActionDispatchResult(
            dispatcherEntered = true,
            policyEvaluated = true,
            allowed = true,
            denialReason = null,
            policyMode = authorisedPolicy.mode,
            externalIoCount = 1,
            mutationCount = 1,
        )
    }

    /**
     * The when has no else branch, so each enum constant must be listed; NETTSTAY_WRITE maps to
     * EXTERNAL_MUTATION and all others to CONSEQUENTIAL.
     */
    private fun ObserveActionClass.actionRisk(): ActionClass = when (this) {
        ObserveActionClass.NETTSTAY_WRITE -> ActionClass.EXTERNAL_MUTATION
        ObserveActionClass.EXTERNAL_COMMUNICATION,
        ObserveActionClass.FINANCIAL_ACTION,
        ObserveActionClass.GROWTH_ACTION,
        ObserveActionClass.BRAND_PUBLICATION,
        ObserveActionClass.PRODUCTION_CHANGE,
        ObserveActionClass.AUTHORITY_ESCALATION,
            -> ActionClass.CONSEQUENTIAL
    }
}
