/*
 * Route handler that reads a CreateModuleDefinitionRequest body, has the service create the
 * definition and responds with the result. IllegalArgumentException from the service becomes a 400
 * VALIDATION error, and IllegalStateException becomes a 409 CONFLICT error.
 */
package app.host.module

import app.shared.contracts.http.CreateModuleDefinitionRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.postModuleDefinition(service: ModuleService) {
    // A null body throws the same exception as an unconvertible one, so both fail the same way.
    val req = call.receiveNullable<CreateModuleDefinitionRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<CreateModuleDefinitionRequest>())

    try {
        call.respond(service.createModuleDefinition(req))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        // An exception without a message falls back to a fixed text.
        call.respond(ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "CONFLICT", message = e.message ?: "conflict"))
    }
}
