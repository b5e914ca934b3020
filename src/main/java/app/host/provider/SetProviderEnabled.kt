/*
 * Sets a provider's enabled flag over HTTP by validating the id, reading the body and delegating
 * to the registry. It sends the registry's value on success, or an error whose status comes from
 * the failure code.
 */
package app.host.provider

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SetProviderEnabledRequest
import app.shared.contracts.http.SetProviderEnabledResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.setProviderEnabled(registry: ModelRegistry) {
  // A missing id answers 400 before the body is read, matching provider removal.
  val providerId = call.parameters["id"] ?: run {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
    return
  }
  val request = call.receiveNullable<SetProviderEnabledRequest>()
    ?: throw CannotTransformContentToTypeException(typeOf<SetProviderEnabledRequest>())
  when (val result = registry.setProviderEnabled(providerId, request)) {
    is ModelRegistry.ActionResult.Ok -> call.respond<SetProviderEnabledResponse>(result.value)
    is ModelRegistry.ActionResult.Failure -> {
      // The same code-to-status mapping as removal rejections, so equal codes yield equal
      // statuses.
      call.response.status(result.code.statusForModelManagementAction())
      call.respond(ErrorResponse(code = result.code, message = result.message))
    }
  }
}
