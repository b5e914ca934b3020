package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Incident resolution. Records the root cause, recovery evidence and lesson
 * for an incident; unlike containment it needs no governance authority.
 * Responds 404 when the incident service reports that resolution failed.
 */
suspend fun RoutingContext.resolveIncident(
    accessAuthorizer: HqAccessAuthorizer,
    incidentService: IncidentService,
) {
    // A null context means opsContext has already answered the call.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    val req = call.receive<ResolveIncidentRequest>()
    // Resolution here always passes suppressed as false.
    val resolved = incidentService.resolve(
        tenantId = ctx.tenantId,
        incidentId = req.incidentId,
        actor = ctx.human.userId,
        actorIsAi = false,
        rootCause = req.rootCause,
        recoveryEvidence = req.recoveryEvidence,
        lesson = req.lesson,
    )
    if (resolved) {
        call.respond(mapOf("ok" to "true"))
    } else {
        // A false result from resolve covers two cases the caller cannot tell apart: no such
        // incident, or missing recovery evidence.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "incident not found or recovery evidence missing"))
    }
}
