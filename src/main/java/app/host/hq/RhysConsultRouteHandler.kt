/*
 * Serves the HQ consult endpoint: it checks the caller's verified HQ context, reads the consult
 * payload from the body, and passes it with tenant, acting user and a correlation id to the
 * revenue service. Service results return as 200, RhysRevenueValidationException and
 * IllegalArgumentException become error responses, and other exceptions propagate.
 */
package app.host.hq

import app.host.commercial.RhysConsultRequest
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

internal class RhysConsultRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> RhysRevenueExecutiveService
) {
    suspend fun RoutingContext.handle() {
        val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
        // runCatching turns a deserialization failure into null, so malformed and absent bodies
        // both get the 400 below.
        val request = call.runCatching { receiveNullable<RhysConsultRequest>() }.getOrNull()
        if (request == null) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "VALIDATION_ERROR", message = "Valid consult payload required")
            )
            return
        }
        try {
            // A caller's X-Correlation-Id is reused; otherwise one is generated as rhys-consult-
            // plus a random UUID.
            val correlationId = call.request.headers["X-Correlation-Id"] ?: "rhys-consult-${UUID.randomUUID()}"
            val response = serviceProvider().consultRhys(
                tenantId = context.tenantId,
                request = request,
                actorId = context.human.userId,
                correlationId = correlationId
            )
            call.respond(HttpStatusCode.OK, response)
        } catch (error: RhysRevenueValidationException) {
            // Status and code come from the exception itself, with the numeric status converted by
            // HttpStatusCode.fromValue.
            call.respond(
                HttpStatusCode.fromValue(error.httpStatus),
                ErrorResponse(code = error.code, message = error.message)
            )
        } catch (error: IllegalArgumentException) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "RHYS_VALIDATION_ERROR", message = error.message ?: "Invalid RHYS request")
            )
        }
    }
}
