package app.host.session

import app.host.security.SecurityAuditService
import app.host.security.ToolSecurityRegistry

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Every handler is built once here with the service it needs, so each route depends only on the
 * services passed in and not on any global lookup.
 */
fun Routing.phase7Routes(
    repositoryRegistryService: RepositoryRegistryService,
    sessionService: SessionService,
    worktreeService: WorktreeService,
    scopeClaimService: ScopeClaimService,
    toolRuntime: ToolRuntime,
    approvalService: ApprovalService,
    commitCheckpointService: CommitCheckpointService,
    conflictResolutionService: ConflictResolutionService,
    staleSessionDetector: StaleSessionDetector,
    toolSecurityRegistry: ToolSecurityRegistry,
    securityAuditService: SecurityAuditService,
) = route("/api") {
    // Registry listing responds directly with the service result; every other route delegates to a
    // named handler.
    route("/repositories") {
        get { call.respond(repositoryRegistryService.list()) }
        post(repositoryCreateHandler(repositoryRegistryService))
        get("{id}", repositoryByIdHandler(repositoryRegistryService))
        post("{id}/update", repositoryUpdateHandler(repositoryRegistryService))
        post("{id}/refresh", repositoryRefreshHandler(repositoryRegistryService))
        post("{id}/remove", repositoryRemoveHandler(repositoryRegistryService))
    }

    route("/sessions") {
        get(sessionListHandler(sessionService))
        get("{id}", sessionByIdHandler(sessionService))
        get("{id}/worktrees", sessionWorktreesHandler(worktreeService))
        // Session lifecycle changes are separate POST routes instead of one generic update, so
        // each transition maps to its own handler.
        post("{id}/pause", sessionPauseHandler(sessionService))
        post("{id}/resume", sessionResumeHandler(sessionService))
        post("{id}/cancel", sessionCancelHandler(sessionService))
        post("{id}/complete", sessionCompleteHandler(sessionService))
        // Stale checking is handed to the detector rather than the session service, although the
        // path sits under sessions.
        post("{id}/check-stale", sessionCheckStaleHandler(staleSessionDetector))
    }

    route("/worktrees") {
        get(worktreeListHandler(worktreeService))
        post(worktreeCreateHandler(worktreeService))
        get("{id}", worktreeByIdHandler(worktreeService))
        post("{id}/refresh", worktreeRefreshHandler(worktreeService))
        post("{id}/archive", worktreeArchiveHandler(worktreeService))
        post("{id}/remove", worktreeRemoveHandler(worktreeService))
        get("{id}/claims", worktreeClaimsHandler(scopeClaimService))
        get("{id}/conflicts", worktreeConflictsHandler(conflictResolutionService))
    }

    // The literal "acquire" segment and the "{id}" segment share this level; acquire is a POST
    // with no id, while reads and state changes take the claim id.
    route("/scope-claims") {
        get("{id}", scopeClaimByIdHandler(scopeClaimService))
        post("acquire", scopeClaimAcquireHandler(scopeClaimService))
        post("{id}/release", scopeClaimReleaseHandler(scopeClaimService))
        post("{id}/transfer", scopeClaimTransferHandler(scopeClaimService))
    }

    route("/tools") {
        get(toolListHandler(toolRuntime))
        get("{id}", toolByIdHandler(toolRuntime))
        get("sessions/{sessionId}/executions", toolExecutionsHandler(toolRuntime))
        // Only this route receives the security registry and audit service, so tool execution is
        // the one action here that passes through security checks before reaching the runtime.
        post("execute", toolExecuteHandler(toolSecurityRegistry, securityAuditService, toolRuntime))
        post("executions/{id}/cancel", toolExecutionCancelHandler(toolRuntime))
    }

    route("/approvals") {
        get("open", approvalOpenHandler(approvalService))
        get("{id}", approvalByIdHandler(approvalService))
        // Deciding and expiring an approval are both POSTs on the same id, keeping the decision
        // and the timeout as distinct transitions.
        post("{id}/decide", approvalDecideHandler(approvalService))
        post("{id}/expire", approvalExpireHandler(approvalService))
    }

    route("/commit-checkpoints") {
        post(commitCheckpointCreateHandler(commitCheckpointService))
        get("sessions/{sessionId}", commitCheckpointBySessionHandler(commitCheckpointService))
        get("{id}", commitCheckpointByIdHandler(commitCheckpointService))
        // Completing a checkpoint is its own route, separate from creation, so approval is decided
        // between the two steps.
        post("{id}/complete-approved", commitCheckpointCompleteApprovedHandler(commitCheckpointService))
    }

    route("/conflicts") {
        get("{id}", conflictByIdHandler(conflictResolutionService))
        post("{id}/propose", conflictProposeHandler(conflictResolutionService))
        post("{id}/resolve", conflictResolveHandler(conflictResolutionService))
        post("{id}/supersede", conflictSupersedeHandler(conflictResolutionService))
        post("{id}/cancel", conflictCancelHandler(conflictResolutionService))
    }
}

/** Maps a service error code to the HTTP status sent back to the client. */
private fun statusCodeFor(code: String): HttpStatusCode = when (code) {
    "VALIDATION" -> HttpStatusCode.BadRequest
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "ALREADY_REGISTERED", "ILLEGAL_TRANSITION", "CONFLICT", "NO_CONFLICT", "APPROVAL_NOT_GRANTED",
    "COMPLETION_CHECK", "WORKTREE_MISSING", "REQUIRES_APPROVAL" -> HttpStatusCode.Conflict

    "SELF_APPROVAL", "POLICY_DISABLED" -> HttpStatusCode.Forbidden
    "TIMED_OUT", "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
    "NOT_A_DIRECTORY", "PATH_NOT_FOUND" -> HttpStatusCode.BadRequest
    else -> HttpStatusCode.InternalServerError
}
