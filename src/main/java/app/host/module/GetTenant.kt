/*
 * Route handler that looks up one tenant by the id parameter and responds with it, or with an
 * ErrorResponse when the id is absent or unknown.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getTenant(service: ModuleService) {
    val id = call.parameters["id"]
    if (id == null) {
        // The status is set before respond, so the error body goes out as 400.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }

    val dto = service.tenant(id)
    // The service returns null when no tenant matches, which is reported as 404.
    if (dto == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "tenant not found"))
        return
    }

    call.respond(dto)
}
