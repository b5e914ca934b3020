/*
 * Handles a request to delete a connection. It reads the DeleteConnectionRequest body and checks
 * that the route's connectionId is present and equals the body's. It then passes the request to
 * ConnectionService.delete. Each exception type from the service maps to its own status and error
 * code. A changed retry and an unknown outcome both return 409, but their codes tell them apart.
 */
package app.host.module

import app.host.persistence.ConnectionActionConflictException
import app.host.persistence.ConnectionActionOutcomeUnknownException
import app.shared.contracts.http.DeleteConnectionRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleDeleteConnection(
    service: ConnectionService,
) {
    // The body is read before the route parameter is checked.
    val req = call.receive<DeleteConnectionRequest>()
    // The DELETE path segment must match the body's connectionId; a mismatch is rejected (400).
    val routeConnectionId = call.parameters["connectionId"]
    if (routeConnectionId == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "connectionId required"))
        return
    }
    if (routeConnectionId != req.connectionId) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "connectionId does not match route"),
        )
        return
    }
    // The narrow exception types come before the broad IllegalArgumentException and
    // IllegalStateException clauses, so any subclass of those still gets its own code.
    try {
        call.respond(service.delete(req))
    } catch (e: ConnectionActionConflictException) {
        // If the exception has no message, a fixed fallback text is sent instead.
        call.respond(HttpStatusCode.Conflict, ErrorResponse("IDEMPOTENCY_CONFLICT", e.message ?: "request changed"))
    } catch (e: ConnectionActionOutcomeUnknownException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("OUTCOME_UNKNOWN", e.message ?: "action outcome unknown"))
    } catch (e: ConnectionNotFoundException) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", e.message ?: "not found"))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", e.message ?: "invalid"))
    } catch (e: IllegalStateException) {
        // Connection state drift comes back as a 409 STATE_CONFLICT.
        call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", e.message ?: "connection state changed"))
    }
}
