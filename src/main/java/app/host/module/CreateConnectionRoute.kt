/*
 * Handles a request to create an API-key connection: the body is read as
 * CreateConnectionRequestV2, passed to ConnectionService.createApiKeyConnection, and the returned
 * connection is sent back. Known service failures become an ErrorResponse with a code string:
 * validation errors get 400, the others 409.
 */
package app.host.module

import app.host.persistence.ConnectionActionConflictException
import app.host.persistence.ConnectionActionOutcomeUnknownException
import app.shared.contracts.http.CreateConnectionRequestV2
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

suspend fun RoutingContext.createConnectionRoute(service: ConnectionService) {
    // A missing body throws here, before the try block, so it is not turned into an ErrorResponse
    // below.
    val req = call.receiveNullable<CreateConnectionRequestV2>()
        ?: throw CannotTransformContentToTypeException(typeOf<CreateConnectionRequestV2>())
    // Clauses match top to bottom, so the three named exceptions are checked before the broad
    // IllegalArgumentException and IllegalStateException; any other exception propagates.
    try {
        // With no status set, the connection goes out as 200 OK.
        val conn = service.createApiKeyConnection(req); call.respond(conn)
    } catch (e: ConnectionActionConflictException) { call.response.status(HttpStatusCode.Conflict); call.respond(ErrorResponse("IDEMPOTENCY_CONFLICT", e.message ?: "request changed")) }
    catch (e: ConnectionActionOutcomeUnknownException) { call.response.status(HttpStatusCode.Conflict); call.respond(ErrorResponse("OUTCOME_UNKNOWN", e.message ?: "action outcome unknown")) }
    catch (e: ProviderNotConfiguredException) { call.response.status(HttpStatusCode.Conflict); call.respond(ErrorResponse("PROVIDER_NOT_CONFIGURED", e.message ?: "not configured")) }
    catch (e: IllegalArgumentException) { call.response.status(HttpStatusCode.BadRequest); call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid")) }
    catch (e: IllegalStateException) { call.response.status(HttpStatusCode.Conflict); call.respond(ErrorResponse("CLOUD_AUTHORITY_REQUIRED", e.message ?: "conflict")) }
}
