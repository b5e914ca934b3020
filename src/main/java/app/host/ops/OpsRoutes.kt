/*
 * Opens an incident from a request: it resolves the caller's ops context, checks the severity
 * text, fills tenant and reporter from that context and returns the new id.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.createIncident (
    accessAuthorizer: app.host.hq.HqAccessAuthorizer,
    incidentService: app.host.ops.IncidentService,
) {
    // A null context ends the handler before the request body is read.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    val req = call.receive<CreateIncidentRequestDto>()
    // Enum valueOf matches names exactly, including case, so any mismatch throws and becomes null
    // here.
    val severity = runCatching { IncidentSeverity.valueOf(req.severity) }.getOrNull()
    if (severity == null)
    {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "unknown severity"))
        return
    }
    val id = incidentService.open(
        CreateIncidentRequest(
            tenantId = ctx.tenantId,
            severity = severity,
            title = req.title,
            affectedComponents = req.affectedComponents,
            detectedBy = ctx.human.userId,
            evidence = req.evidence,
        ),
    )
    // The id is sent back as a one-key map under "incidentId".
    call.respond(mapOf("incidentId" to id))
}
