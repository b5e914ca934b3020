/*
 * Serves a provider refresh by reading the id path parameter, then the request body, and passing
 * both to the registry. The registry's result is sent back either as its value or as an
 * ErrorResponse. The id is checked before the body is received, so a request with no id gets its
 * 400 reply without the body being read.
 */
package app.host.provider

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RefreshProviderRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/**
 * Maps the provider refresh request to [ModelRegistry.refreshProvider].
 *
 * - missing id -> 400 VALIDATION
 * - registry failures -> status from [statusForModelManagementAction]
 */
internal suspend fun RoutingContext.refreshProviderRoute(registry: ModelRegistry) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }

    // A null body throws the same exception a failed conversion would, so both cases leave the
    // response to whatever handles that exception.
    val request =
        call.receiveNullable<RefreshProviderRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<RefreshProviderRequest>())

    when (val result = registry.refreshProvider(id, request)) {
        is ModelRegistry.ActionResult.Ok -> call.respond(result.value)

        is ModelRegistry.ActionResult.Failure -> {
            // The status is set before respond so the error body goes out with the mapped status
            // instead of the default one.
            call.response.status(statusForModelManagementAction(result.code))
            call.respond(ErrorResponse(code = result.code, message = result.message))
        }
    }
}
