/*
 * Handles an HTTP request to disconnect a connection. It reads the JSON body, checks that the
 * path's connectionId equals the body's, then calls the service and turns its exceptions into
 * status codes with ErrorResponse bodies.
 */
package app.host.module

import app.host.persistence.ConnectionActionConflictException
import app.host.persistence.ConnectionActionOutcomeUnknownException
import app.shared.contracts.http.DisconnectConnectionRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.disconnectConnectionRoute(service: ConnectionService) {
    // A null body is raised as the same exception type used for a body that cannot be converted,
    // so both leave this function the same way.
    val req = call.receiveNullable<DisconnectConnectionRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<DisconnectConnectionRequest>())
    // The body is read first, so a bad body fails before a missing path id is reported.
    val connectionId = call.parameters["connectionId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "connectionId required"))
        return
    }
    // A path id of "a1" with a body id of "b2" gets 400 and the service is never called.
    if (connectionId != req.connectionId) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "connectionId does not match route"))
        return
    }
    try {
        call.respond(service.disconnect(req))
    } catch (e: ConnectionActionConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("IDEMPOTENCY_CONFLICT", e.message ?: "request changed"))
    } catch (e: ConnectionActionOutcomeUnknownException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("OUTCOME_UNKNOWN", e.message ?: "action outcome unknown"))
    } catch (e: ConnectionNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", e.message ?: "not found"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", e.message ?: "connection state changed"))
    }
}
