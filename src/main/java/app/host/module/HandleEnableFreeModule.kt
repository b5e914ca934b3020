/*
 * Enables a free module from an EnableFreeModuleRequest body through the service and returns its
 * result. Service failures map to error responses: IllegalArgumentException gives 400 VALIDATION
 * and IllegalStateException gives 409 CONFLICT.
 */
package app.host.module

import app.shared.contracts.http.EnableFreeModuleRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleEnableFreeModule(service: CommercialCatalogueService) {
    // Receiving null throws the same exception type Ktor uses for a body it cannot convert, before
    // the service runs.
    val req = call.receiveNullable<EnableFreeModuleRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<EnableFreeModuleRequest>())
    try {
        call.respond(service.enableFreeModule(req))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        // Any other exception type from the service is not caught here, and an exception with no
        // message falls back to fixed text.
        call.respond(ErrorResponse(code = "CONFLICT", message = e.message ?: "conflict"))
    }
}
