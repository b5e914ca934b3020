/*
 * Starts an OAuth authorization: it reads the JSON body, takes a redirect URI from the query
 * string, asks ConnectionService to begin the attempt and returns its details. Known service
 * failures become an ErrorResponse with a fixed code, 400 for validation and 409 for the rest.
 */
package app.host.module

import app.host.persistence.ConnectionActionConflictException
import app.host.persistence.ConnectionActionOutcomeUnknownException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StartOAuthAuthorizationRequest
import app.shared.contracts.http.StartOAuthAuthorizationResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleStartOAuthAuthorization(service: ConnectionService) {
    // A null body raises the same exception as a failed conversion, and it is thrown outside the
    // try, so no handler below maps it.
    val req = call.receiveNullable<StartOAuthAuthorizationRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<StartOAuthAuthorizationRequest>())
    try {
        // A redirectUri query parameter wins when present; otherwise this fixed loopback default
        // is used.
        val redirectUri =
            call.request.queryParameters["redirectUri"] ?: "http://127.0.0.1:0/callback"
        val started = service.startOAuthAuthorization(req, redirectUri = redirectUri)
        call.respond(
            StartOAuthAuthorizationResponse(
                attemptId = started.attemptId,
                connectionId = started.connectionId,
                authorizationUrl = started.authorizationUrl,
                state = started.state,
                redirectUri = started.redirectUri,
                expiresAt = started.expiresAt,
            ),
        )
    } catch (e: ConnectionActionConflictException) {
        // The status is set first so respond sends this body with 409 instead of the default 200.
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("IDEMPOTENCY_CONFLICT", e.message ?: "request changed"))
    } catch (e: ConnectionActionOutcomeUnknownException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("OUTCOME_UNKNOWN", e.message ?: "action outcome unknown"))
    } catch (e: ConnectionAuthorizationFinishedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("AUTHORIZATION_FINISHED", e.message ?: "authorization finished"))
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException from the service becomes a 400 VALIDATION error.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid"))
    } catch (e: ProviderNotConfiguredException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("PROVIDER_NOT_CONFIGURED", e.message ?: "not configured"))
    } catch (e: IllegalStateException) {
        // Any IllegalStateException that no earlier branch caught is reported as
        // CLOUD_AUTHORITY_REQUIRED.
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CLOUD_AUTHORITY_REQUIRED", e.message ?: "conflict"))
    }
}
