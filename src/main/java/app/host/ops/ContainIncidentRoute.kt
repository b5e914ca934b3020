/*
 * Handles a request to contain an incident. It resolves the ops context, then checks governance
 * authority and step-up freshness before reading the body. It then parses the kill switch, asks
 * the incident service to contain the incident, and answers over HTTP. A governance denial is
 * audited as POLICY_DENIAL, and each attempt that reaches the service is audited as KILL_SWITCH
 * with SUCCESS or FAILURE. A stale step-up or an unknown switch is rejected without an audit
 * record.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.KillSwitch
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock
import java.time.Instant

/**
 * Incident containment. Applies the requested kill switch to an incident, so it
 * requires a role membership with **governance authority**
 * ([HumanRole.mayAlterGovernance][app.shared.domain.HumanRole.mayAlterGovernance])
 * and a **fresh** step-up authentication. The containment is audited as a
 * [SecurityAuditType.KILL_SWITCH] action.
 */
suspend fun RoutingContext.containIncident(
    accessAuthorizer: HqAccessAuthorizer,
    audit: SecurityAuditService,
    incidentService: IncidentService,
) {
    // When opsContext yields null, the route returns without writing any response of its own.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    val human = ctx.human

    // Only a role membership that may alter governance can contain.
    val isGovernance = human.roleMemberships.any { it.mayAlterGovernance }
    if (!isGovernance) {
        audit.record(
            type = SecurityAuditType.POLICY_DENIAL,
            tenantId = ctx.tenantId,
            userId = human.userId,
            resource = "INCIDENT_CONTAIN",
            result = AuditResult.DENIED,
            reason = "containment requires governance authority",
            occurredAt = Instant.now(),
        )
        // The status is set before respond so that the ErrorResponse body goes out with 403.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(code = "FORBIDDEN", message = "containment requires governance authority"))
        return
    }

    // Step-up authentication must be at most 300 seconds old.
    if (!human.hasFreshStepUpAuth(Clock.System.now(), maxAgeSeconds = 300)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(code = "STEP_UP_REQUIRED", message = "fresh step-up authentication required"))
        return
    }

    val req = call.receive<ContainIncidentRequest>()
    // valueOf throws for any name that does not exactly match a KillSwitch constant, including
    // differences in case, so runCatching turns that into null and the caller gets 400 instead of
    // an exception.
    val switch = runCatching { KillSwitch.valueOf(req.killSwitch) }.getOrNull()
    if (switch == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "unknown kill switch"))
        return
    }

    // A false result is treated as a missing incident and answered with 404 below.
    val contained = incidentService.contain(ctx.tenantId, req.incidentId, switch, req.reason, human.userId)

    // The audit is written before responding, so both outcomes are recorded.
    audit.record(
        type = SecurityAuditType.KILL_SWITCH,
        tenantId = ctx.tenantId,
        userId = human.userId,
        resource = "INCIDENT_CONTAIN",
        target = req.incidentId,
        result = if (contained) AuditResult.SUCCESS else AuditResult.FAILURE,
        reason = "containment ${switch.name}: ${req.reason}",
        occurredAt = Instant.now(),
    )

    if (contained) {
        call.respond(mapOf("ok" to "true"))
    } else {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "incident not found"))
    }
}
