package app.host.module

import app.shared.contracts.http.ConnectionReadinessRequest
import app.shared.contracts.http.ConnectionReadinessResponse
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/**
 * POST handler: reads the tenantId from the body, resolves the connection for
 * that tenant and answers with {connectionId, readiness, reason?}.
 * A missing connectionId path parameter yields a 400 ErrorResponse.
 */
internal suspend fun RoutingContext.handleConnectionReadiness(service: ConnectionService) {
    // An empty body yields null here and is turned into the same exception an unparsable body
    // raises, so both fail the same way.
    val req = call.receiveNullable<ConnectionReadinessRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<ConnectionReadinessRequest>())
    // The body is read before the path parameter is checked, so a bad body fails first even when
    // connectionId is also missing.
    val connectionId = call.parameters["connectionId"]
        ?: run {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "connectionId required"))
            return
        }
    // Readiness uses the tenantId from the body, not from a query parameter.
    val resolved = service.resolve(req.tenantId, connectionId)
    call.respond(
        ConnectionReadinessResponse(
            connectionId = connectionId,
            readiness = resolved.readiness,
            reason = resolved.readinessReason,
        ),
    )
}
