/*
 * Serves the RHYS HQ workspace request by checking HQ access, choosing a data mode from the query
 * string and fetching the tenant's workspace from the revenue service, then maps validation
 * failures to error responses.
 */
package app.host.hq

import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.Locale
import java.util.UUID

suspend fun RoutingContext.handleRhysWorkspace(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService
) {
    // A null context ends the handler here without calling the service.
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // Sandbox-inclusive modes read sandbox data; anything else, or no mode, reads live data.
    val mode = call.request.queryParameters["mode"]
        ?.trim()
        ?.uppercase(Locale.ROOT)
        ?.let {
            // For example, " sandbox " becomes SANDBOX after trim and uppercase, while "live" or
            // "demo" both fall to LIVE.
            when (it) {
                "SANDBOX", "ALL_WITH_SANDBOX" -> RhysDataMode.SANDBOX
                else -> RhysDataMode.LIVE
            }
        } ?: RhysDataMode.LIVE
    try {
        // The provider is invoked per request; without an X-Correlation-Id header, a fresh
        // "rhys-hq-" plus random UUID id is sent.
        val workspace = serviceProvider().workspace(
            tenantId = context.tenantId,
            dataMode = mode,
            actorId = context.human.userId,
            correlationId = call.request.headers["X-Correlation-Id"] ?: "rhys-hq-${UUID.randomUUID()}"
        )
        call.response.status(HttpStatusCode.OK)
        call.respond(workspace)
    } catch (error: RhysRevenueValidationException) {
        // The status comes from the exception itself, not a fixed code.
        call.response.status(HttpStatusCode.fromValue(error.httpStatus))
        call.respond(ErrorResponse(error.code, error.message))
    } catch (error: IllegalArgumentException) {
        // Any other argument error becomes 400 with a fixed code, using a default message when the
        // exception has none.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("RHYS_VALIDATION_ERROR", error.message ?: "Invalid RHYS request"))
    }
}
