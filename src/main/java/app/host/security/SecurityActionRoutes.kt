/*
 * Exposes HTTP endpoints under /api/security that classify a proposed action, grant or reject
 * approval for it, re-authorize its execution and, when an executor is wired, run a work item.
 * Each handler first requires a security principal and then settles the tenant through
 * resolveAuthoritativeTenant. That helper either defers to a tenant resolver or takes the
 * requested tenant, in which case the handler checks membership itself. Classify stores its result
 * in the registry and returns an id, which the grant and execute endpoints send back so they act
 * on the server's stored copy. Most outcomes are written to the audit service before the response,
 * and the policy version is read by classifying a fixed probe action.
 */
package app.host.security

import app.host.executive.WorkItemExecutorService
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AutoLevel
import app.shared.domain.Id
import app.shared.domain.ProposedAction
import app.shared.domain.TenantContextResolution
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import kotlinx.datetime.Clock

/**
 * HTTP routes for consequential action security — classification,
 * approval grant/reject, and execution re-authorization.
 *
 * All endpoints require an authenticated principal.
 * No endpoint trusts client-supplied classification or authorization claims;
 * the server re-derives them from its own registry and policy engine.
 *
 * If [tenantResolver] is non-null, tenant identity is resolved through it; the
 * client-supplied tenant id is passed only as a hint.
 */
fun Routing.securityActionRoutes(
    policyEngine: DeterministicPolicyEngine,
    guard: MultiAgentGuard,
    audit: SecurityAuditService,
    tenantResolver: ProductionTenantResolver? = null,
    classificationRegistry: ClassifiedActionRegistry = ClassifiedActionRegistry(),
    workItemExecutor: WorkItemExecutorService? = null,
) {
    route("/api/security") {
        // ---- Proposal classification (server-derived) ---------------------
        post("actions/classify") {
            // securityPrincipal yields null when no principal is attached to the call; the run
            // block answers 401 and returns from the handler, so no later step runs without a
            // principal.
            val principal = call.securityPrincipal() ?: run {
                call.respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "authenticated principal required")); return@post
            }
            val human = principal.human
            val req = call.receive<ClassifyActionRequest>()
            // With a resolver, the tenant comes from it; otherwise the requested tenant is used.
            val tenantId = resolveAuthoritativeTenant(tenantResolver, human, req.tenantId, audit, req.actionType, req.target, req.executiveId, policyEngine.policyVersion()) ?: run {
                // A null tenant means none could be derived or the resolver denied it; the helper
                // has already written the audit record for that case, so only the 403 is sent
                // here.
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("NO_TENANT", "tenant required to classify"))
                return@post
            }
            // Without a resolver the tenant may come straight from the request body, so membership
            // is tested here; with a resolver its Resolved answer stands and this check is
            // skipped.
            if (tenantResolver == null && !human.isMemberOf(tenantId)) {
                audit.record(
                    type = SecurityAuditType.POLICY_DENIAL, tenantId = tenantId,
                    actor = human.userId,
                    action = req.actionType, target = req.target,
                    policyVersion = policyEngine.policyVersion(),
                    result = AuditResult.DENIED, reason = "human is not a member of action tenant",
                    at = Instant.now(),
                )
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("WRONG_TENANT", "human is not a member of tenant $tenantId"))
                return@post
            }
            // The tenant is the server-settled one rather than req.tenantId; the other fields,
            // including requestedRiskClass, are copied from the request, and proposedAt is stamped
            // by the server clock.
            val proposed = ProposedAction(
                executiveId = req.executiveId,
                tenantId = tenantId,
                actionType = req.actionType,
                target = req.target,
                contentHash = req.contentHash,
                estimatedCostUsd = req.estimatedCostUsd,
                purpose = req.purpose,
                supportingDecisionRef = req.supportingDecisionRef,
                evidenceRefs = req.evidenceRefs,
                downstreamEffect = req.downstreamEffect,
                reversible = req.reversible,
                requestedRiskClass = req.requestedRiskClass,
                proposedAt = Clock.System.now(),
            )
            // The engine derives riskClass, requiresApproval and requiresStepUpAuth;
            // requestedRiskClass is only an input, and the audit reason below records both classes
            // so a difference between them is visible.
            val classified = policyEngine.classify(proposed)
            // The registry keeps the classified action and returns an id; grant and execute later
            // take only this id, so fields echoed in the response cannot alter what is approved or
            // executed.
            val classificationId = classificationRegistry.issue(classified)
            audit.record(
                type = SecurityAuditType.ACTION_PROPOSAL, tenantId = tenantId,
                actor = human.userId, executive = req.executiveId,
                action = req.actionType, target = req.target,
                policyVersion = classified.policyVersion,
                result = AuditResult.INFO,
                reason = "classified as ${classified.riskClass} (requested ${proposed.requestedRiskClass}); " +
                    "requiresApproval=${classified.requiresApproval}, stepUp=${classified.requiresStepUpAuth}",
                at = Instant.now(),
            )
            // Answers 200 with the classification id plus the engine's derived fields, including
            // actionHash and the policy version the result was computed under.
            call.respond(ClassifyActionResponse(
                classificationId = classificationId,
                executiveId = classified.executiveId, tenantId = classified.tenantId,
                actionType = classified.actionType, target = classified.target,
                contentHash = classified.contentHash,
                riskClass = classified.riskClass, policyVersion = classified.policyVersion,
                requiredAutonomy = classified.requiredAutonomy,
                requiresApproval = classified.requiresApproval, requiresStepUpAuth = classified.requiresStepUpAuth,
                actionHash = classified.actionHash,
            ))
        }

        // ---- Approval grant or rejection ----------------------------------
        post("approvals/grant") {
            val principal = call.securityPrincipal() ?: run {
                call.respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "authenticated principal required")); return@post
            }
            val human = principal.human
            val req = call.receive<GrantApprovalRequest>()

            // Resolve the ClassifiedAction ONLY from server-held state,
            // never from client-provided content. The client gives an ID; the server
            // looks it up. If not found, reject immediately.
            val classificationId = req.classificationId?.takeIf { it.isNotBlank() }
            // Blank ids count as absent, so an empty string behaves like a missing field when
            // choosing the lookup path below.
            val requestedApprovalId = req.requestedApprovalId?.takeIf { it.isNotBlank() }
            // Exactly one id must be present: classification id only leads to the registry,
            // approval-request id only leads to the engine, and both or neither fall through to
            // null. For example, sending both ids is rejected even if each would resolve.
            val resolvedClassification = if (classificationId != null && requestedApprovalId == null) {
                // Path 1: classification ID was supplied. Resolve it server-side.
                classificationRegistry.resolve(classificationId, policyEngine.policyVersion())
            } else if (requestedApprovalId != null && classificationId == null) {
                // Path 2: approval-request ID, resolved by the policy engine.
                policyEngine.classifiedActionForApprovalRequest(requestedApprovalId)
            } else {
                null
            }
            // Null here covers both a bad combination of ids and a lookup that found nothing; all
            // of these end in the same CLASSIFICATION_INVALID denial.
            if (resolvedClassification != null) {
                val now = Clock.System.now()
                // The engine binds the approval to this human and timestamp and returns either
                // Granted with the stored approval or Rejected with a reason and detail.
                val approvalResult = policyEngine.grantApproval(resolvedClassification, human, now)
                when (approvalResult) {
                    is ApprovalGrantResult.Granted -> {
                        // The new approval id goes into artifactRefs so the audit trail links to
                        // it; step-up status and expiry are recorded in the reason text.
                        audit.record(
                            type = SecurityAuditType.APPROVAL_GRANT, tenantId = resolvedClassification.tenantId,
                            actor = human.userId, executive = resolvedClassification.executiveId,
                            action = resolvedClassification.actionType, target = resolvedClassification.target,
                            policyVersion = resolvedClassification.policyVersion,
                            result = AuditResult.SUCCESS, artifactRefs = listOf(approvalResult.approval.approvalId),
                            reason = "approval bound; risk=${resolvedClassification.riskClass}; stepUp=${approvalResult.approval.stepUpAuthStatus}; expiry=${approvalResult.approval.expiry}",
                            at = Instant.now(),
                        )
                        call.respond(GrantApprovalResponse(
                            approvalId = approvalResult.approval.approvalId,
                            state = approvalResult.approval.state,
                            expiry = approvalResult.approval.expiry,
                        ))
                    }
                    is ApprovalGrantResult.Rejected -> {
                        audit.record(
                            type = SecurityAuditType.APPROVAL_DENIAL, tenantId = resolvedClassification.tenantId,
                            actor = human.userId, executive = resolvedClassification.executiveId,
                            action = resolvedClassification.actionType, target = resolvedClassification.target,
                            policyVersion = resolvedClassification.policyVersion,
                            result = AuditResult.DENIED,
                            reason = "grant rejected: ${approvalResult.reason} - ${approvalResult.detail}",
                            at = Instant.now(),
                        )
                        // The engine's rejection reason and detail are passed to the client in the
                        // error message as well as to the audit record.
                        call.respond(HttpStatusCode.Forbidden, ErrorResponse("APPROVAL_DENIED", "${approvalResult.reason}: ${approvalResult.detail}"))
                    }
                }
            } else {
                // No classification is known here, so the audit record carries the placeholder
                // tenant "unresolved" and no action or target.
                audit.record(
                    type = SecurityAuditType.APPROVAL_DENIAL, tenantId = "unresolved",
                    actor = human.userId,
                    policyVersion = policyEngine.policyVersion(),
                    result = AuditResult.DENIED,
                    reason = "exactly one valid server-issued classification or approval request is required",
                    at = Instant.now(),
                )
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("CLASSIFICATION_INVALID", "server-issued classification or approval request is required"))
            }
        }

        // ---- Consequential action execution (re-authorize + atomic consume) --
        post("actions/execute") {
            val principal = call.securityPrincipal() ?: run {
                call.respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "authenticated principal required")); return@post
            }
            val human = principal.human
            val req = call.receive<ExecuteActionRequest>()

            // Resolve the ClassifiedAction ONLY from server-held storage.
            // The client provides only a classificationId; the server resolves the full
            // ClassifiedAction from its own registry. Once found, the tenant resolved for
            // the principal must equal the classification's tenant.
            val classification = classificationRegistry.resolve(req.classificationId, policyEngine.policyVersion())
            // Null means the registry could not resolve the id against the current policy version;
            // the denial reason lists unknown, expired or stale as the covered cases.
            if (classification == null) {
                audit.record(
                    type = SecurityAuditType.POLICY_DENIAL, tenantId = "unresolved",
                    actor = human.userId,
                    policyVersion = policyEngine.policyVersion(),
                    result = AuditResult.DENIED, reason = "unknown, expired, or stale classification", at = Instant.now(),
                )
                // The client sees the same code as for a bad grant request, whatever the cause of
                // the failed lookup.
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("CLASSIFICATION_INVALID", "server-issued classification is required"))
                return@post
            }
            // The resolved classification has its own authoritative tenant; enforce it.
            val resolvedTenant = resolveAuthoritativeTenant(tenantResolver, human, classification.tenantId, audit, classification.actionType, classification.target, classification.executiveId, classification.policyVersion)
            // The classification's own tenant is passed as the requested tenant. With a resolver,
            // that tenant is only a hint and the resolver's answer must equal it exactly. Without
            // a resolver, the helper returns it unchanged whenever it is non-blank, and the
            // membership test below does the real check.
            if (resolvedTenant != classification.tenantId) {
                // A resolver denial was already audited inside the helper; a resolved tenant that
                // differs from the classification's tenant is answered with this 403 alone.
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("WRONG_TENANT", "principal is not authorised for the classified action tenant"))
                return@post
            }
            // This applies only when no resolver is wired; otherwise the equality check above
            // already tied the principal to the tenant.
            if (tenantResolver == null && !human.isMemberOf(classification.tenantId)) {
                audit.record(
                    type = SecurityAuditType.POLICY_DENIAL, tenantId = classification.tenantId,
                    actor = human.userId, executive = classification.executiveId,
                    action = classification.actionType, target = classification.target,
                    policyVersion = classification.policyVersion,
                    result = AuditResult.DENIED, reason = "human is not a member of action tenant",
                    at = Instant.now(),
                )
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("WRONG_TENANT", "principal is not authorised for the classified action tenant"))
                return@post
            }
            // The executing agent is identified by the executive that proposed the action, scoped
            // to the tenant that passed the checks above.
            val actor = MultiAgentGuard.AgentRef(classification.executiveId, resolvedTenant)
            // With a resolver, the claimed autonomy is capped at the ceiling of the principal's membership in the tenant.
            val ceiling = tenantResolver?.let { resolver ->
                (resolver.resolve(human.userId, human.tenantMemberships.firstOrNull().orEmpty(), resolvedTenant) as? TenantContextResolution.Resolved)
                    ?.context?.autonomyCeiling ?: AutoLevel.L0_OBSERVE
            }
            // With a resolver, the autonomy passed is the lower-ranked of the membership ceiling
            // and the claimed level. For example, a ceiling of rank 1 and a claim of rank 3 passes
            // the ceiling, while a claim of rank 0 passes unchanged. A resolution that is not
            // Resolved makes the ceiling L0_OBSERVE. Without a resolver, ceiling is null and the
            // claim passes as sent. The approval and run ids go to the guard together with the
            // stored classification.
            val result = guard.reauthorizeAtExecution(
                actor = actor, action = classification,
                autonomyLevel = if (ceiling != null && ceiling.rank < req.executiveAutonomy.rank) ceiling else req.executiveAutonomy,
                approvalId = req.approvalId, actionRunId = req.actionRunId,
            )
            // Only the guard's allowed flag decides the outcome; the request's own fields never
            // grant execution directly.
            if (result.allowed) {
                // The approval id is nullable, so listOfNotNull leaves artifactRefs empty when the
                // request carried none.
                audit.record(
                    type = SecurityAuditType.ACTION_EXECUTION, tenantId = classification.tenantId,
                    actor = human.userId, executive = classification.executiveId,
                    action = classification.actionType, target = classification.target,
                    policyVersion = classification.policyVersion,
                    result = AuditResult.SUCCESS, artifactRefs = listOfNotNull(req.approvalId),
                    reason = "consequential action re-authorized and approval consumed (single-use)",
                    at = Instant.now(),
                )
                // consumedAt is read from the clock while the response is built, not taken from
                // the guard's result.
                call.respond(ExecuteActionResponse(
                    allowed = true, approvalId = req.approvalId,
                    actionRunId = req.actionRunId, consumedAt = Clock.System.now(),
                ))
            } else {
                audit.record(
                    type = SecurityAuditType.POLICY_DENIAL, tenantId = classification.tenantId,
                    actor = human.userId, executive = classification.executiveId,
                    action = classification.actionType, target = classification.target,
                    policyVersion = classification.policyVersion,
                    result = AuditResult.DENIED, reason = "execution re-authorization denied: ${result.denialCode} - ${result.denialReason}",
                    at = Instant.now(),
                )
                // The guard's denial code and reason are sent to the client and written to the
                // audit record in the same form.
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("REAUTH_DENIED", "${result.denialCode}: ${result.denialReason}"))
            }
        }

        // ---- WorkItem execution --
        // Registered only when a work item executor is wired.
        if (workItemExecutor != null) {
            // The route exists only when an executor is supplied; otherwise this path is never
            // registered under /api/security.
            post("work-items/{id}/execute") {
                val principal = call.securityPrincipal() ?: run {
                    call.respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "authenticated principal required")); return@post
                }
                // A blank path id and an id that the Id constructor throws on are both caught
                // here, and either gives 400 MISSING_ID.
                val workItemId = call.parameters["id"]?.takeIf { it.isNotBlank() }?.let { runCatching { Id(it) }.getOrNull() } ?: run {
                    call.respond(HttpStatusCode.BadRequest, ErrorResponse("MISSING_ID", "work item id required")); return@post
                }
                // The body's tenantId serves as the requested tenant or resolver hint; the
                // approval id in the body is passed through to the executor.
                val req = call.receive<ExecuteWorkItemRequest>()
                // Audit records for this path use fixed labels for the action and executive, and
                // the work item id as the target.
                val tenantId = resolveAuthoritativeTenant(tenantResolver, principal.human, req.tenantId, audit, "work-item-execute", workItemId.toString(), "work-item-owner", policyEngine.policyVersion()) ?: run {
                    call.respond(HttpStatusCode.Forbidden, ErrorResponse("NO_TENANT", "tenant required to execute work item")); return@post
                }
                // This is the same no-resolver membership rule as the other endpoints, applied to
                // the tenant settled for the work item.
                if (tenantResolver == null && !principal.human.isMemberOf(tenantId)) {
                    audit.record(
                        type = SecurityAuditType.POLICY_DENIAL, tenantId = tenantId,
                        actor = principal.human.userId,
                        action = "work-item-execute", target = workItemId.toString(),
                        policyVersion = policyEngine.policyVersion(),
                        result = AuditResult.DENIED, reason = "human is not a member of work item tenant",
                        at = Instant.now(),
                    )
                    call.respond(HttpStatusCode.Forbidden, ErrorResponse("WRONG_TENANT", "human is not a member of tenant $tenantId")); return@post
                }
                // Executor outcomes map to HTTP status: Completed and AwaitingApproval answer 200,
                // Blocked answers 409 and Failed answers 500. Every case shares the
                // ExecuteWorkItemResponse shape, filling only the fields that fit its status, and
                // no audit record is written here.
                when (val result = workItemExecutor.execute(workItemId, tenantId, principal.human.userId, req.grantedApprovalId)) {
                    is WorkItemExecutorService.ExecutionResult.Completed ->
                        call.respond(ExecuteWorkItemResponse(
                            status = "COMPLETED",
                            workItemId = workItemId.toString(),
                            workerRunId = result.workerRunId.toString(),
                            output = result.output,
                            recommendationValidation = result.validation,
                        ))
                    is WorkItemExecutorService.ExecutionResult.AwaitingApproval ->
                        call.respond(ExecuteWorkItemResponse(
                            status = "AWAITING_APPROVAL",
                            workItemId = workItemId.toString(),
                            approvalId = result.approvalId,
                        ))
                    is WorkItemExecutorService.ExecutionResult.Blocked ->
                        call.respond(HttpStatusCode.Conflict, ExecuteWorkItemResponse(
                            status = "BLOCKED",
                            workItemId = workItemId.toString(),
                            reason = result.reason,
                        ))
                    is WorkItemExecutorService.ExecutionResult.Failed ->
                        call.respond(HttpStatusCode.InternalServerError, ExecuteWorkItemResponse(
                            status = "FAILED",
                            workItemId = workItemId.toString(),
                            reason = result.reason,
                        ))
                }
            }
        }
    }
}

/**
 * Resolve the authoritative tenant through the tenant resolver when one is wired,
 * otherwise from the requested tenant id (or the human's first membership).
 * When a resolver is available, the requested tenant is treated as a hint.
 *
 * @return tenantId if allowed; null if denied
 */
private fun resolveAuthoritativeTenant(
    tenantResolver: ProductionTenantResolver?,
    human: AuthenticatedHuman,
    requestedTenantId: String,
    audit: SecurityAuditService,
    actionType: String, target: String, executiveId: String?, policyVersion: String,
): String? {
    // Without a resolver, a blank request falls back to the human's first membership. For example,
    // "" with memberships ["t1"] gives "t1", and "" with no memberships gives null.
    if (tenantResolver == null) {
        // No resolver wired: use the requested tenant, else the first membership.
        val tid = requestedTenantId.ifBlank { human.tenantMemberships.firstOrNull().orEmpty() }
        // Only the empty outcome is audited here; a non-blank tenant is returned without any
        // membership check, which callers perform themselves.
        if (tid.isBlank()) {
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL, tenantId = "unknown",
                actor = human.userId,
                action = actionType, target = target,
                policyVersion = policyVersion,
                result = AuditResult.DENIED,
                reason = "no tenant for action (no resolver wired)",
                at = Instant.now(),
            )
        }
        // A blank result becomes null so callers can treat it as a denial with the elvis operator.
        return tid.ifBlank { null }
    }
    // Resolver path: the requested tenant is only a hint.
    val entraTenantId = human.tenantMemberships.firstOrNull().orEmpty()
    // A blank requested tenant becomes a null hint, leaving the resolver to choose from the first
    // membership passed alongside it.
    val headerHint = requestedTenantId.ifBlank { null }
    val now = Clock.System.now()
    // A Resolved answer returns the context's tenantExternalId, which may differ from the hint;
    // callers that need a specific tenant, such as execute, compare the result themselves.
    return when (val resolution = tenantResolver.resolve(human.userId, entraTenantId, headerHint, now)) {
        is TenantContextResolution.Resolved -> resolution.context.tenantExternalId
        is TenantContextResolution.Denied -> {
            // The audit record is filed under the hint when one was given, otherwise under the
            // placeholder "unresolved".
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = headerHint ?: "unresolved",
                actor = human.userId, executive = executiveId,
                action = actionType, target = target,
                policyVersion = policyVersion,
                result = AuditResult.DENIED,
                reason = "tenant resolution denied: ${resolution.reason} - ${resolution.detail}",
                at = Instant.now(),
            )
            // Null tells every caller to stop with 403; each caller relies on this record and
            // writes no second one for the same denial.
            null
        }
    }
}

/** Retrieve the policy version from the engine. */
fun DeterministicPolicyEngine.policyVersion(): String =
    // Classify a fixed probe action to read the version string.
    classify(ProposedAction(
        executiveId = "probe", tenantId = "probe", actionType = "probe", target = "probe",
        contentHash = "probe", purpose = "probe",
        reversible = true, requestedRiskClass = ActionRiskClass.READ_ONLY,
        proposedAt = Clock.System.now(),
    )).policyVersion
