/*
 * Cancels an OAuth attempt: it reads the attempt request from the body, asks the ConnectionService
 * to cancel it for the given tenant, and replies with a cancelled flag. An
 * IllegalArgumentException becomes 400 VALIDATION and an IllegalStateException becomes 409
 * CONFLICT.
 */
package app.host.module

import app.shared.contracts.http.CancelOAuthAttemptRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

suspend fun RoutingContext.handleCancelOAuth(service: ConnectionService) {
  // A null body throws here, outside the try, so it never reaches the 400/409 mapping below.
  val req = call.receiveNullable<CancelOAuthAttemptRequest>() ?: throw CannotTransformContentToTypeException(typeOf<CancelOAuthAttemptRequest>())
  try {
    service.cancelOAuthAuthorization(req.tenantId, req.attemptId)
    call.respond(mapOf("cancelled" to true))
  } catch (e: IllegalArgumentException) {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid"))
  } catch (e: IllegalStateException) {
    call.response.status(HttpStatusCode.Conflict)
    call.respond(ErrorResponse("CONFLICT", e.message ?: "conflict"))
  }
}
