/*
 * Moves a support item to a new state for the caller's tenant. The state name is parsed from the
 * body, and the service then reports whether the item existed.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.opsTransitionSupportItem(
    accessAuthorizer: HqAccessAuthorizer,
    supportService: SupportService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    val req = call.receive<SupportTransitionRequest>()
    // Unlike creation, an unknown state name is rejected rather than defaulted. valueOf matches
    // exact constant names only, so a differently cased name also yields 400.
    val state = runCatching { SupportState.valueOf(req.newState) }.getOrNull()
    if (state == null) { call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "unknown support state")); return }
    val ok = supportService.transition(ctx.tenantId, req.supportId, state, req.owner, req.resolution, req.lessonRef)
    // A false result becomes 404. Success returns {"ok": "true"}, with the value sent as a string.
    if (!ok) { call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "support item not found")); return }
    call.respond(mapOf("ok" to "true"))
}
