package app.host.hq

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqModeChangeRequest
import app.shared.domain.ExecutiveOperatingMode

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlin.reflect.typeOf

/**
 * `POST /api/hq/executives/{id}/mode` — changes an executive's operating mode.
 *
 * The body names the requested [ExecutiveOperatingMode] and the reason. The service decides and
 * audits the change; an accepted and a refused change both answer with the
 * [app.shared.contracts.http.HqModeChangeResultDto]. Responds `400 MISSING_ID` without an id,
 * `400 VALIDATION` for an unknown mode and `404 UNKNOWN_EXECUTIVE` for an id outside the roster.
 */
fun Route.hqExecutiveModeRoute(accessAuthorizer: HqAccessAuthorizer, service: HqReadService) {
    post("/executives/{id}/mode") {
        // Authorization runs first, so rejected callers never reach the id, body or mode checks.
        val context = call.requireHqAccess(accessAuthorizer) ?: return@post
        // A missing id is answered before the body is read.
        val id = call.parameters["id"]
        if (id == null) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "MISSING_ID", message = "executive id required"),
            )
            return@post
        }
        // A null body is thrown rather than answered here, so it is handled like a body that
        // cannot be turned into the request type.
        val req = call.receiveNullable<HqModeChangeRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<HqModeChangeRequest>())
        // valueOf needs the exact constant name; a different case or unknown text becomes null and
        // gets 400 VALIDATION.
        val requested = runCatching { ExecutiveOperatingMode.valueOf(req.mode) }.getOrNull()
        if (requested == null) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(
                    code = "VALIDATION",
                    message = "mode must be one of ${ExecutiveOperatingMode.entries.joinToString()}",
                ),
            )
            return@post
        }
        // The preview is null exactly when the id is not a canonical executive, as in the
        // detail and policy-preview routes.
        if (service.policyPreview(id, context.tenantId) == null) {
            call.respond(
                HttpStatusCode.NotFound,
                ErrorResponse(code = "UNKNOWN_EXECUTIVE", message = "no canonical executive with id '$id'"),
            )
            return@post
        }
        // The actor is the authenticated human; a blank reason is refused and audited by the
        // service.
        call.respond(service.changeMode(id, context.tenantId, requested, context.human, req.reason))
    }
}
