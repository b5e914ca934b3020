/*
 * Serves the HQ consult endpoint: it checks the caller through the authorizer, reads the consult
 * body, then hands it to the service with the tenant, acting user and a correlation id, and
 * returns the result. Validation failures from the body or the service become error replies.
 */
package app.host.hq

import app.host.commercial.OrionConsultRequest
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.orionConsultRoute(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService,
) {
    // A null context ends the handler here, and nothing more is written.
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    val request =
        runCatching<OrionConsultRequest?> {
            call.receiveNullable<OrionConsultRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<OrionConsultRequest>())
        }.getOrNull() ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Valid ORION consult payload required"))
        return
    }
    try {
        // The service is resolved inside the try, so an IllegalArgumentException from the provider
        // also becomes a 400.
        val service = serviceProvider()
        val response =
            service.consult(
                tenantId = context.tenantId,
                request = request,
                actorId = context.human.userId,
                correlationId = call.request.headers["X-Correlation-Id"] ?: "orion-hq-consult-${UUID.randomUUID()}",
            )
        call.response.status(HttpStatusCode.OK)
        call.respond(response)
    } catch (ex: OrionValidationException) {
        call.response.status(HttpStatusCode.fromValue(ex.httpStatus))
        call.respond(ErrorResponse("ORION_VALIDATION_ERROR", ex.message))
    } catch (ex: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("ORION_VALIDATION_ERROR", ex.message ?: "Invalid ORION request"))
    }
}
