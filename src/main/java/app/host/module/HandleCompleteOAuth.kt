/*
 * Finishes an OAuth authorization and returns the resulting connection. The attempt id, state and
 * code come from the body, and tenantId and redirectUri come from the query string. The
 * ConnectionService exchanges these for a connection, whose fields are copied into the response.
 * An IllegalArgumentException becomes 400 VALIDATION and an IllegalStateException becomes 409
 * OAUTH_STATE_INVALID.
 */
package app.host.module

import app.shared.contracts.http.CompleteOAuthAuthorizationRequest
import app.shared.contracts.http.CompleteOAuthAuthorizationResponse
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

suspend fun RoutingContext.handleCompleteOAuth(service: ConnectionService) {
  // As in the cancel handler, a null body throws before the try, so it skips the 400/409 mapping.
  val req = call.receiveNullable<CompleteOAuthAuthorizationRequest>() ?: throw CannotTransformContentToTypeException(typeOf<CompleteOAuthAuthorizationRequest>())
  try {
    // When redirectUri is absent, a fixed loopback callback address is passed on instead.
    val redirectUri = call.request.queryParameters["redirectUri"] ?: "http://127.0.0.1:0/callback"
    // A missing tenantId throws an IllegalArgumentException, which the catch below turns into a
    // 400 VALIDATION reply.
    val tenantId = call.request.queryParameters["tenantId"] ?: throw IllegalArgumentException("tenantId required")
    val conn = service.completeOAuthAuthorization(tenantId, req.attemptId, req.state, req.code, redirectUri)
    call.respond(
      CompleteOAuthAuthorizationResponse(
        connectionId = conn.id,
        tenantId = conn.tenantId,
        moduleId = conn.moduleId,
        status = conn.status,
        health = conn.healthStatus,
        readiness = conn.readiness,
        providerAccountId = conn.providerAccountId,
        providerAccountName = conn.providerAccountName,
        scopeSummary = conn.scopeSummary,
        credentialExpiresAt = conn.credentialExpiresAt,
        updatedAt = conn.updatedAt,
      ),
    )
  } catch (e: IllegalArgumentException) {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid"))
  } catch (e: IllegalStateException) {
    call.response.status(HttpStatusCode.Conflict)
    call.respond(ErrorResponse("OAUTH_STATE_INVALID", e.message ?: "conflict"))
  }
}
