/*
 * Serves a read of a store product's seats for a verified caller. The request is checked, then
 * forwarded as a GET to the control plane under the caller's tenant, and the outcome is turned
 * into this call's response. Forwarding failures and non-2xx upstream statuses are returned as an
 * ErrorResponse with the mapped status. A body the parser rejects becomes a 502.
 */
package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.handleAgentStoreSeats(coordinator: AccountAuthCoordinator) {
    // The header is set first, so it is already on the response whichever branch below answers.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    val caller =
        call.requireVerifiedStoreCaller(
            coordinator = coordinator,
        ) ?: return
    // A missing parameter becomes an empty string rather than null. The segment check then judges
    // it, and surrounding spaces are trimmed first.
    val productId = call.parameters["productId"]?.trim().orEmpty()
    if (!AgentStoreControlPlaneAllowlist.isSafeSegment(productId)) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Invalid productId"))
        return
    }
    // The tenant comes from the verified caller, not from the request.
    val cpPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId/seats"
    val cpResult =
        coordinator.forwardAgentStoreControlPlaneRequest(
            method = AgentStoreProxyMethod.GET,
            controlPlanePath = cpPath,
            hostedCaller = caller.hostedCaller,
            correlationId = call.agentStoreCorrelationId(),
        )
    when (cpResult) {
        is AccountAuthControlPlaneResult.Failure -> {
            call.response.status(HttpStatusCode.fromValue(cpResult.status))
            call.respond(ErrorResponse(cpResult.code, cpResult.message))
        }

        is AccountAuthControlPlaneResult.Success -> {
            val response: HttpResponseResult = cpResult.value
            // A Success only means the forward completed. An upstream status such as 404 is still
            // parsed into an error here.
            if (response.status !in 200..299) {
                val failure = parseControlPlaneError(response)
                call.response.status(HttpStatusCode.fromValue(failure.status))
                call.respond(ErrorResponse(failure.code, failure.message))
                return
            }
            val seatList =
                parseSeatListResponse(
                    rawBody = response.body,
                    caller = caller,
                    expectedProductId = productId,
                )
            // A null result means the parser rejected the body for this caller and product.
            if (seatList == null) {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ErrorResponse("CONTROL_PLANE_UNSAFE_RESPONSE", "Control Plane returned an invalid store seat list"))
                return
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(seatList)
        }
    }
}
