/*
 * Sends the whole JUNO workspace for a verified HQ caller's tenant. The mode query parameter
 * chooses live or sandbox data. Each call gets a correlation id from the request header, or a
 * generated one if the header is absent. Errors are handled as in the observability route: a
 * JunoValidationException keeps its own status, and an IllegalArgumentException becomes 400.
 */
package app.host.hq

import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.Locale
import java.util.UUID

suspend fun RoutingContext.respondJunoWorkspace(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
    // Trimming and uppercasing with Locale.ROOT lets " sandbox " match SANDBOX under any default
    // locale.
    val requestedMode = call.request.queryParameters["mode"]?.trim()?.uppercase(Locale.ROOT)
    // Both SANDBOX and ALL_WITH_SANDBOX map to SANDBOX; a missing or unknown value such as "foo"
    // falls back to LIVE.
    val mode = when (requestedMode) {
        "SANDBOX", "ALL_WITH_SANDBOX" -> JunoDataMode.SANDBOX
        else -> JunoDataMode.LIVE
    }
    try {
        // Without an X-Correlation-Id header, a value such as juno-hq- plus a random UUID is
        // generated for this request.
        val workspace = serviceProvider().workspace(
            tenantId = context.tenantId,
            mode = mode,
            actorUserId = context.human.userId,
            correlationId = call.request.headers["X-Correlation-Id"] ?: "juno-hq-${UUID.randomUUID()}",
        )
        call.response.status(HttpStatusCode.OK)
        call.respond(workspace)
    } catch (error: JunoValidationException) {
        call.response.status(HttpStatusCode.fromValue(error.httpStatus))
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", error.message))
    } catch (error: IllegalArgumentException) {
        // Any other IllegalArgumentException is reported as 400, with fallback text when its
        // message is null.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", error.message ?: "Invalid JUNO request"))
    }
}
