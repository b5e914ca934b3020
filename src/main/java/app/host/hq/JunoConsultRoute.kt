package app.host.hq

import app.host.commercial.JunoConsultRequest
import app.host.commercial.JunoConsultationResponseDto
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

/**
 * HQ JUNO consultation handler.
 *
 * Requires a verified HQ context, reads a [JunoConsultRequest] and answers with the
 * consultation result of [JunoRelationshipExecutiveService], or with a validation error
 * when the payload is missing or the service rejects the request.
 */
internal class JunoConsultRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    /**
     * Steps run in order (access check, body parse, service call), and each path handled here sets
     * the status explicitly before calling respond.
     */
    suspend fun handle(routing: RoutingContext) {
        val call = routing.call
        // A null context ends the handler here, with nothing further written by this method.
        val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
        // Any failure while reading the body, such as malformed JSON or a mismatched shape,
        // becomes null, so it gets the 400 below instead of escaping as an exception.
        val request = runCatching { call.receive<JunoConsultRequest>() }.getOrNull()
        if (request == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    code = "VALIDATION_ERROR",
                    message = "Valid JUNO consultation payload required",
                )
            )
            return
        }
        try {
            // The provider is invoked per request inside the try, so an IllegalArgumentException
            // raised while obtaining the service is also mapped to 400.
            val service = serviceProvider()
            // A caller-supplied X-Correlation-Id is passed through; without one, a fresh
            // juno-hq-consult-<random UUID> id is generated for this call.
            val response: JunoConsultationResponseDto = service.consult(
                tenantId = context.tenantId,
                request = request,
                actorId = context.human.userId,
                correlationId = call.request.headers["X-Correlation-Id"] ?: "juno-hq-consult-${UUID.randomUUID()}",
            )
            call.response.status(HttpStatusCode.OK)
            call.respond(response)
        } catch (ex: JunoValidationException) {
            // The exception chooses the status, so an httpStatus of 422 yields 422 instead of a
            // fixed 400.
            call.response.status(HttpStatusCode.fromValue(ex.httpStatus))
            call.respond(
                ErrorResponse(
                    code = "JUNO_VALIDATION_ERROR",
                    message = ex.message,
                )
            )
        } catch (ex: IllegalArgumentException) {
            // The message falls back to a fixed text when the exception has none; exception types
            // other than these two are not caught here.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    code = "JUNO_VALIDATION_ERROR",
                    message = ex.message ?: "Invalid JUNO request",
                )
            )
        }
    }
}
