/*
 * Handles an HQ request to create or update a revenue account: it verifies the caller, parses the
 * body, upserts the account for the caller's tenant, then answers 201 with that tenant's LIVE
 * workspace state.
 */
package app.host.hq

import app.host.commercial.RhysCreateAccountRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleRhysCreateAccount(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService,
) {
    // A null context ends the handler here and nothing more is sent from this function.
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // Any failure while reading or parsing the body is turned into null, so a malformed payload
    // gets the 400 below.
    val request = runCatching { call.receive<RhysCreateAccountRequest>() }.getOrNull()
    if (request == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid account payload required"))
        return
    }
    try {
        val service = serviceProvider()
        service.upsertAccount(
            tenantId = context.tenantId,
            request = request,
            actorId = context.human.userId,
        )
        // A fresh UUID-based correlation id is built for each call.
        val state = service.workspace(
            tenantId = context.tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = context.human.userId,
            correlationId = "rhys-hq-${java.util.UUID.randomUUID()}",
        )
        call.response.status(HttpStatusCode.Created)
        call.respond(state)
    } catch (ex: RhysRevenueValidationException) {
        // The status comes from the exception's own httpStatus value.
        call.response.status(HttpStatusCode.fromValue(ex.httpStatus))
        call.respond(ErrorResponse(ex.code, ex.message))
    } catch (ex: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("RHYS_VALIDATION_ERROR", ex.message ?: "Invalid RHYS request"))
    }
}
