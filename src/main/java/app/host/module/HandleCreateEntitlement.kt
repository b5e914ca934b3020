/*
 * Creates an entitlement by decoding the request body, passing it to
 * ModuleService.createEntitlement and responding with the result. An IllegalArgumentException from
 * the service becomes a 400 VALIDATION error and an IllegalStateException becomes a 409 CONFLICT
 * error, each with an ErrorResponse body.
 */
package app.host.module

import app.shared.contracts.http.CreateEntitlementRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleCreateEntitlement(service: ModuleService) {
    // A null body is raised as the same exception Ktor uses for an undecodable body, outside the
    // try, so it goes to the caller rather than these catches.
    val req = call.receiveNullable<CreateEntitlementRequest>() ?: throw CannotTransformContentToTypeException(typeOf<CreateEntitlementRequest>())

    try {
        call.respond(service.createEntitlement(req))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "CONFLICT", message = e.message ?: "conflict"))
    }
}
