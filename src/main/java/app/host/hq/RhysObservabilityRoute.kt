/*
 * Serves the HQ observability view: once the access check yields a verified context, it builds a
 * live-mode workspace for that tenant and user and returns only its observability part, mapping
 * validation failures to error responses.
 */
package app.host.hq

import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondRhysObservability(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService,
) {
    // A null context means the access check has already answered the call.
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    try {
        // Requests without an X-Correlation-Id header get a random id prefixed with rhys-hq-.
        val observability = serviceProvider().workspace(
            tenantId = context.tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = context.human.userId,
            correlationId = call.request.headers["X-Correlation-Id"] ?: "rhys-hq-${java.util.UUID.randomUUID()}",
        ).observability
        call.response.status(HttpStatusCode.OK)
        call.respond(observability)
    } catch (exception: RhysRevenueValidationException) {
        // The status number comes from the exception itself, not a fixed code.
        call.response.status(HttpStatusCode.fromValue(exception.httpStatus))
        call.respond(ErrorResponse(exception.code, exception.message))
    } catch (exception: IllegalArgumentException) {
        // Other argument errors become 400, with a default message when the exception has none.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "RHYS_VALIDATION_ERROR",
                message = exception.message ?: "Invalid RHYS request",
            ),
        )
    }
}
