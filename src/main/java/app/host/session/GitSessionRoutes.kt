/*
 * Exposes the host's HTTP API under /api with Ktor, grouping endpoints by resource: repositories,
 * sessions, worktrees, scope claims, tools, approvals, commit checkpoints and conflicts. Every
 * endpoint gets its RoutingHandler from a private factory that captures the single service it
 * needs. Most factories wrap a route function in a lambda. A few build a handler class once and
 * forward each request's context to its handle method. statusCodeFor turns service error code
 * strings into HTTP statuses, and any unknown code becomes 500.
 */
package app.host.session

import app.host.security.SecurityAuditService
import app.host.security.ToolSecurityRegistry

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Receives every service already built and only wires them to paths. All handler factories run
 * once, while this function registers routes, not per request. The expression body returns the
 * Route created by route("/api").
 */
fun Routing.gitSessionRoutes(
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
    // A get or post with no path argument matches the group path itself, so GET /api/repositories
    // lists and POST /api/repositories registers.
    route("/repositories") {
        // This is the only endpoint whose handler is written inline instead of coming from a
        // factory.
        get { call.respond(repositoryRegistryService.list()) }
        post(repositoryCreateHandler(repositoryRegistryService))
        get("{id}", repositoryByIdHandler(repositoryRegistryService))
        // State changes use POST on a verb subpath under {id}, not PUT or DELETE. Removal is
        // therefore POST /api/repositories/{id}/remove.
        post("{id}/update", repositoryUpdateHandler(repositoryRegistryService))
        post("{id}/refresh", repositoryRefreshHandler(repositoryRegistryService))
        post("{id}/remove", repositoryRemoveHandler(repositoryRegistryService))
    }

    // Session endpoints only read sessions or move them between lifecycle states; no route here
    // creates a session.
    route("/sessions") {
        get(sessionListHandler(sessionService))
        get("{id}", sessionByIdHandler(sessionService))
        get("{id}/worktrees", sessionWorktreesHandler(worktreeService))
        post("{id}/pause", sessionPauseHandler(sessionService))
        post("{id}/resume", sessionResumeHandler(sessionService))
        post("{id}/cancel", sessionCancelHandler(sessionService))
        post("{id}/complete", sessionCompleteHandler(sessionService))
        // The stale check goes to StaleSessionDetector rather than SessionService.
        post("{id}/check-stale", sessionCheckStaleHandler(staleSessionDetector))
    }

    route("/worktrees") {
        get(worktreeListHandler(worktreeService))
        // Worktrees are created through this collection POST and not under a session path.
        post(worktreeCreateHandler(worktreeService))
        get("{id}", worktreeByIdHandler(worktreeService))
        post("{id}/refresh", worktreeRefreshHandler(worktreeService))
        post("{id}/archive", worktreeArchiveHandler(worktreeService))
        post("{id}/remove", worktreeRemoveHandler(worktreeService))
        get("{id}/claims", worktreeClaimsHandler(scopeClaimService))
        get("{id}/conflicts", worktreeConflictsHandler(conflictResolutionService))
    }

    route("/scope-claims") {
        get("{id}", scopeClaimByIdHandler(scopeClaimService))
        // "acquire" is a literal single segment, while the {id} routes below have two segments, so
        // the two never compete for one path.
        post("acquire", scopeClaimAcquireHandler(scopeClaimService))
        post("{id}/release", scopeClaimReleaseHandler(scopeClaimService))
        post("{id}/transfer", scopeClaimTransferHandler(scopeClaimService))
    }

    route("/tools") {
        get(toolListHandler(toolRuntime))
        get("{id}", toolByIdHandler(toolRuntime))
        get("sessions/{sessionId}/executions", toolExecutionsHandler(toolRuntime))
        // Tool execution is the only endpoint wired to three dependencies: the security registry
        // and the audit service come before the runtime.
        post("execute", toolExecuteHandler(toolSecurityRegistry, securityAuditService, toolRuntime))
        post("executions/{id}/cancel", toolExecutionCancelHandler(toolRuntime))
    }

    // For GET /api/approvals/open, both "open" and "{id}" match one segment. Ktor ranks a constant
    // segment above a parameter, so "open" is never read as an id.
    route("/approvals") {
        get("open", approvalOpenHandler(approvalService))
        get("{id}", approvalByIdHandler(approvalService))
        post("{id}/decide", approvalDecideHandler(approvalService))
        post("{id}/expire", approvalExpireHandler(approvalService))
    }

    route("/commit-checkpoints") {
        // A checkpoint is created by POST on the collection. Listing is per session through the
        // sessions/{sessionId} path below.
        post(commitCheckpointCreateHandler(commitCheckpointService))
        get("sessions/{sessionId}", commitCheckpointBySessionHandler(commitCheckpointService))
        get("{id}", commitCheckpointByIdHandler(commitCheckpointService))
        // This route is served by a handler class instead of a route function.
        post("{id}/complete-approved", commitCheckpointCompleteApprovedHandler(commitCheckpointService))
    }

    route("/conflicts") {
        get("{id}", conflictByIdHandler(conflictResolutionService))
        // Conflict resolutions move through propose, resolve, supersede and cancel, each as a
        // separate POST under the conflict id.
        post("{id}/propose", conflictProposeHandler(conflictResolutionService))
        post("{id}/resolve", conflictResolveHandler(conflictResolutionService))
        post("{id}/supersede", conflictSupersedeHandler(conflictResolutionService))
        post("{id}/cancel", conflictCancelHandler(conflictResolutionService))
    }
}

/** Maps a service error code to the HTTP status sent back to the client. */
internal fun statusCodeFor(code: String): HttpStatusCode = when (code) {
    "VALIDATION" -> HttpStatusCode.BadRequest
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "ALREADY_REGISTERED", "ILLEGAL_TRANSITION", "CONFLICT", "NO_CONFLICT", "APPROVAL_NOT_GRANTED",
    "COMPLETION_CHECK", "WORKTREE_MISSING", "REQUIRES_APPROVAL" -> HttpStatusCode.Conflict

    "SELF_APPROVAL", "POLICY_DISABLED" -> HttpStatusCode.Forbidden
    "TIMED_OUT", "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
    "NOT_A_DIRECTORY", "PATH_NOT_FOUND" -> HttpStatusCode.BadRequest
    else -> HttpStatusCode.InternalServerError
}

// Handler factories: each binds one route function or handler class to the service it needs.
private fun repositoryCreateHandler(s: RepositoryRegistryService): RoutingHandler = { registerRepository(s) }
private fun repositoryByIdHandler(s: RepositoryRegistryService): RoutingHandler = { findRepository(s) }
private fun repositoryUpdateHandler(s: RepositoryRegistryService): RoutingHandler = { updateRepository(s) }
/**
 * Refresh and remove receive the routing context as an explicit argument. The other repository
 * functions get it only as the lambda receiver.
 */
private fun repositoryRefreshHandler(s: RepositoryRegistryService): RoutingHandler = { refreshRepositoryStatus(s, this) }
private fun repositoryRemoveHandler(s: RepositoryRegistryService): RoutingHandler = { removeRepository(s, this) }

/**
 * Like the refresh and remove factories above, this passes the routing context explicitly to
 * listSessions.
 */
private fun sessionListHandler(s: SessionService): RoutingHandler = { listSessions(s, this) }
private fun sessionByIdHandler(s: SessionService): RoutingHandler = { getSession(s) }
private fun sessionWorktreesHandler(w: WorktreeService): RoutingHandler = { listWorktrees(w) }
private fun sessionPauseHandler(s: SessionService): RoutingHandler = { pauseSession(s) }
private fun sessionResumeHandler(s: SessionService): RoutingHandler = { resumeSession(s) }
private fun sessionCancelHandler(s: SessionService): RoutingHandler = { cancelSession(s) }
private fun sessionCompleteHandler(s: SessionService): RoutingHandler = { completeSession(s) }
/**
 * The handler instance is created once, when this factory runs, and the returned lambda calls it
 * for every request. Any state it holds is shared by all calls to this endpoint.
 */
private fun sessionCheckStaleHandler(d: StaleSessionDetector): RoutingHandler =
    StaleSessionPostHandler(d).let { h -> { h.handle(this) } }

/**
 * The three worktree read and create endpoints each use one shared class instance, built when the
 * factory runs.
 */
private fun worktreeListHandler(w: WorktreeService): RoutingHandler = WorktreeListHandler(w).let { h -> { h.handle(this) } }
private fun worktreeCreateHandler(w: WorktreeService): RoutingHandler = WorktreeCreateHandler(w).let { h -> { h.handle(this) } }
private fun worktreeByIdHandler(w: WorktreeService): RoutingHandler = WorktreeGetHandler(w).let { h -> { h.handle(this) } }
private fun worktreeRefreshHandler(w: WorktreeService): RoutingHandler = { refreshWorktree(w) }
private fun worktreeArchiveHandler(w: WorktreeService): RoutingHandler = { archiveWorktree(w) }
private fun worktreeRemoveHandler(w: WorktreeService): RoutingHandler = { removeWorktree(w) }
/**
 * The claims of a worktree come from ScopeClaimService, keyed by the worktree id in the path.
 */
private fun worktreeClaimsHandler(s: ScopeClaimService): RoutingHandler = { listScopeClaims(s) }
/**
 * The conflicts of a worktree come from ConflictResolutionService rather than WorktreeService.
 */
private fun worktreeConflictsHandler(s: ConflictResolutionService): RoutingHandler = { listConflictResolutions(s) }

private fun scopeClaimByIdHandler(s: ScopeClaimService): RoutingHandler = { getScopeClaim(s) }
private fun scopeClaimAcquireHandler(s: ScopeClaimService): RoutingHandler = { acquireScopeClaim(s) }
private fun scopeClaimReleaseHandler(s: ScopeClaimService): RoutingHandler = { releaseScopeClaim(s) }
private fun scopeClaimTransferHandler(s: ScopeClaimService): RoutingHandler = { transferScopeClaim(s) }

private fun toolListHandler(t: ToolRuntime): RoutingHandler = { listTools(t) }
private fun toolByIdHandler(t: ToolRuntime): RoutingHandler = { getToolById(t) }
private fun toolExecutionsHandler(t: ToolRuntime): RoutingHandler = { getToolExecutions(t) }
/**
 * The registry and audit service are passed through unchanged to executeToolRoute, together with
 * the runtime.
 */
private fun toolExecuteHandler(r: ToolSecurityRegistry, a: SecurityAuditService, t: ToolRuntime): RoutingHandler =
    { executeToolRoute(r, a, t) }
private fun toolExecutionCancelHandler(t: ToolRuntime): RoutingHandler = { cancelTool(t) }

private fun approvalOpenHandler(s: ApprovalService): RoutingHandler = { listOpenApprovals(s) }
private fun approvalByIdHandler(s: ApprovalService): RoutingHandler = { getApproval(s) }
private fun approvalDecideHandler(s: ApprovalService): RoutingHandler = { decideApproval(s) }
private fun approvalExpireHandler(s: ApprovalService): RoutingHandler = { expireApproval(s) }

private fun commitCheckpointCreateHandler(s: CommitCheckpointService): RoutingHandler = { createCheckpoint(s) }
private fun commitCheckpointBySessionHandler(s: CommitCheckpointService): RoutingHandler = { listSessionCheckpoints(s) }
private fun commitCheckpointByIdHandler(s: CommitCheckpointService): RoutingHandler = { getCheckpoint(s) }
/**
 * Completing an approved checkpoint goes through one CommitApprovedHandler instance, shared by all
 * requests.
 */
private fun commitCheckpointCompleteApprovedHandler(s: CommitCheckpointService): RoutingHandler =
    CommitApprovedHandler(s).let { h -> { h.handle(this) } }

/**
 * Conflict detail uses a shared handler class, while the conflict state changes below call route
 * functions directly.
 */
private fun conflictByIdHandler(s: ConflictResolutionService): RoutingHandler = ConflictDetailHandler(s).let { h -> { h.handle(this) } }
private fun conflictProposeHandler(s: ConflictResolutionService): RoutingHandler = { proposeConflictResolution(s) }
private fun conflictResolveHandler(s: ConflictResolutionService): RoutingHandler = { resolveConflict(s) }
private fun conflictSupersedeHandler(s: ConflictResolutionService): RoutingHandler = { supersedeConflict(s) }
private fun conflictCancelHandler(s: ConflictResolutionService): RoutingHandler = { cancelConflict(s) }
