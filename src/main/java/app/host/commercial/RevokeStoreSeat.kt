/*
 * Handles a request to revoke one member's seat on a store product. It verifies the caller,
 * validates both path segments, and requires an organisation workspace and a role that can manage
 * seats. It then forwards a DELETE to the control plane under the caller's tenant. Each failed
 * check responds and returns at once, so later steps run only when every earlier one passed.
 */
package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.CanonicalEnterpriseRole
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.revokeStoreSeat(
    coordinator: AccountAuthCoordinator,
) {
    // Set before any check so that error responses also carry no-store.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    // A null caller ends the handler here without this code sending a further response.
    val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return

    // A missing parameter becomes an empty string, so isSafeSegment judges it like any other
    // value; trimming happens before both validation and path building.
    val productId = call.parameters["productId"]?.trim().orEmpty()
    val memberAccountId = call.parameters["memberAccountId"]?.trim().orEmpty()
    if (!AgentStoreControlPlaneAllowlist.isSafeSegment(productId) ||
        !AgentStoreControlPlaneAllowlist.isSafeSegment(memberAccountId)
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Invalid productId or memberAccountId"))
        return
    }

    // The workspace check comes after segment validation, so a malformed id gets 400 even from a
    // non-organisation caller.
    if (caller.workspaceType != StoreWorkspaceCustomerType.ORGANISATION) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                "ORGANISATION_WORKSPACE_REQUIRED",
                "Seat revocation is only supported for ORGANISATION workspaces",
            ),
        )
        return
    }

    if (!CanonicalEnterpriseRole.canManageOrganisationStoreSeats(caller.workspace.role)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                "INSUFFICIENT_ENTERPRISE_ROLE",
                "Organisation store seat mutations require OWNER, ENTERPRISE_ADMIN, or AI_ADMIN role (caller role: ${caller.workspace.canonicalEnterpriseRole})",
            ),
        )
        return
    }

    val method = AgentStoreProxyMethod.DELETE
    // The tenant comes from the verified caller, never from the request, and both segments have
    // already passed isSafeSegment.
    val path =
        "/tenants/${caller.workspace.tenantId}/agent-store/products/" +
            "$productId/seats/$memberAccountId"
    val response =
        coordinator.forwardAgentStoreControlPlaneRequest(
            method = method,
            controlPlanePath = path,
            hostedCaller = caller.hostedCaller,
            correlationId = call.agentStoreCorrelationId(),
            idempotencyKey = call.agentStoreIdempotencyKey(),
        )

    when (response) {
        is AccountAuthControlPlaneResult.Failure -> {
            call.response.status(HttpStatusCode.fromValue(response.status))
            call.respond(ErrorResponse(response.code, response.message))
        }

        is AccountAuthControlPlaneResult.Success -> {
            val httpResult = response.value
            // Success only means the forward completed; an upstream status such as 404 still goes
            // through parseControlPlaneError.
            if (httpResult.status !in 200..299) {
                val failure = parseControlPlaneError(httpResult)
                call.response.status(HttpStatusCode.fromValue(failure.status))
                call.respond(ErrorResponse(failure.code, failure.message))
            } else {
                val parsed = parseSeatListResponse(httpResult.body, caller, productId)
                // A body the parser rejects gets 502 instead of being passed through.
                if (parsed == null) {
                    call.response.status(HttpStatusCode.BadGateway)
                    call.respond(
                        ErrorResponse(
                            "CONTROL_PLANE_UNSAFE_RESPONSE",
                            "Control Plane returned an invalid store seat revocation payload",
                        ),
                    )
                } else {
                    // The upstream 2xx status is reused, so 200 stays 200 and 204 stays 204.
                    call.response.status(HttpStatusCode.fromValue(httpResult.status))
                    call.respond(parsed)
                }
            }
        }
    }
}
