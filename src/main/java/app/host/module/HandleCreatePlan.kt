/*
 * Reads a CreatePlanRequest body and passes it to the service, then responds with the service's
 * result. An IllegalArgumentException from the service becomes a 400 VALIDATION error and an
 * IllegalStateException becomes a 409 CONFLICT error.
 */
package app.host.module

import app.shared.contracts.http.CreatePlanRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleCreatePlan(service: CommercialCatalogueService) {
    // A null body throws Ktor's content-conversion exception, so the service is never called with
    // null.
    val req = call.receiveNullable<CreatePlanRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<CreatePlanRequest>())
    try {
        call.respond(service.createPlan(req))
    } catch (e: IllegalArgumentException) {
        // The status is set before respond so the ErrorResponse goes out as 400 rather than the
        // default 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "CONFLICT", message = e.message ?: "conflict"))
    }
}
