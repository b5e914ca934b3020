/*
 * Tests a provider in the same order as the refresh route: it checks the id, receives a
 * TestProviderRequest body, calls registry.testProvider, and sends back either the value or an
 * ErrorResponse.
 */
package app.host.provider

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.TestProviderRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.testProviderRoute(registry: ModelRegistry) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }

    // An empty body is raised as a conversion failure and does not reach the registry.
    val req =
        call.receiveNullable<TestProviderRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<TestProviderRequest>())

    // Ok sends the value with the default status; Failure maps its code to a status and returns
    // that code and message unchanged.
    when (val result = registry.testProvider(id, req)) {
        is ModelRegistry.ActionResult.Ok -> call.respond(result.value)

        is ModelRegistry.ActionResult.Failure -> {
            call.response.status(statusForModelManagementAction(result.code))
            call.respond(ErrorResponse(code = result.code, message = result.message))
        }
    }
}
