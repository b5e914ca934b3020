/*
 * Creates a tenant connection from the request body through the service and sends back its result,
 * turning the service's argument and state exceptions into 400 VALIDATION and 409 CONFLICT error
 * bodies.
 */
package app.host.module

import app.shared.contracts.http.CreateConnectionRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.createTenantConnection(service: ModuleService) {
    // A body that yields no request object is reported as a failed content transformation.
    val req = call.receiveNullable<CreateConnectionRequest>() ?: throw
        CannotTransformContentToTypeException(typeOf<CreateConnectionRequest>())
    try {
        // Only these two exception types are mapped; any other failure from the service propagates
        // out of the handler.
        call.respond(service.createConnection(req))
    } catch (e: IllegalArgumentException) {
        // The status is set before responding so the error body goes out as 400 rather than the
        // default success status.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONFLICT", e.message ?: "conflict"))
    }
}
