/*
 * Ktor route handler that marks a release rolled back, guarded by the ops context, a governance
 * role and a recent step-up authentication. Each failed gate answers 403 with its own error code.
 * Requests that pass are audited whether or not the release is found, then answered with ok or
 * 404.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.time.Instant

import kotlinx.datetime.Clock

// Requires governance authority and a step-up authentication at most 300 seconds old.
internal suspend fun RoutingContext.rollbackReleaseRoute(
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
    audit: SecurityAuditService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    // One role membership with mayAlterGovernance is enough, and an empty membership list denies.
    if (!ctx.human.roleMemberships.any { it.mayAlterGovernance }) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("FORBIDDEN", "rollback requires governance authority"))
        return
    }
    // This runs after the role gate, so a user without governance authority gets FORBIDDEN even
    // with a fresh step-up.
    if (!ctx.human.hasFreshStepUpAuth(Clock.System.now(), maxAgeSeconds = 300)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("STEP_UP_REQUIRED", "fresh step-up authentication required"))
        return
    }
    // The body is read only after both gates pass, so rejected callers never have it parsed.
    val req = call.receive<RollbackReleaseRequest>()
    val ok = queryService.markRolledBack(req.releaseId, req.rollbackTarget)
    audit.record(
        type = SecurityAuditType.SECURITY_EVENT,
        tenantId = ctx.tenantId,
        actorUserId = ctx.human.userId,
        permission = "RELEASE_ROLLBACK",
        resourceId = req.releaseId,
        result = if (ok) AuditResult.SUCCESS else AuditResult.FAILURE,
        detail = "rollback to ${req.rollbackTarget}",
        createdAt = Instant.now(),
    )
    if (ok) call.respond(mapOf("ok" to "true")) else {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", "release not found"))
    }
}
