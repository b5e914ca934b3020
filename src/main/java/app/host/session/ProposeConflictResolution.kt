/*
 * Handles a request proposing a resolution for a conflict. It reads the id path parameter and a
 * string-map body, requires the body's "proposal" key, and passes both to
 * ConflictResolutionService.proposeResolution. An Ok result is sent as is; a Failure becomes an
 * ErrorResponse whose status comes from statusCodeFor.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

suspend fun RoutingContext.proposeConflictResolution(
    conflictResolutionService: ConflictResolutionService,
) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }
    // A missing body throws CannotTransformContentToTypeException instead of sending a 400
    // VALIDATION reply, so the server's exception handling decides its status.
    val body: Map<String, String> = call.receiveNullable<Map<String, String>>()
        ?: throw CannotTransformContentToTypeException(typeOf<Map<String, String>>())
    val proposal = body["proposal"]
    if (proposal == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "proposal is required"))
        return
    }
    when (val r = conflictResolutionService.proposeResolution(id, proposal)) {
        is ConflictResolutionService.Result.Ok -> {
            call.respond(r.value)
        }

        is ConflictResolutionService.Result.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
