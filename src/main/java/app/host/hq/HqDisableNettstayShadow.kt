/*
 * Handles an HQ request to switch off Nettstay Shadow for the caller's tenant. The caller must
 * pass the HQ access check, hold OWNER or OPERATOR, and belong to the one tenant the service is
 * authorised for. Only then is the body read and the trimmed reason passed to disable, and the
 * response carries the fresh state and latest report. An IllegalArgumentException from the service
 * becomes a 400 carrying its message.
 */
package app.host.hq

import app.host.shadow.NettstayShadowService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqDisableNettstayShadowRequest
import app.shared.contracts.http.HqNettstayShadowDto
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock

internal suspend fun RoutingContext.hqDisableNettstayShadow(
    accessAuthorizer: HqAccessAuthorizer,
    service: NettstayShadowService,
) {
    // A null context ends the handler here, and this function sends no response of its own.
    val context = call.requireHqAccess(accessAuthorizer) ?: return
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        return call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                "ROLE_REQUIRED",
                "disabling Nettstay Shadow requires OWNER or OPERATOR authority",
            ),
        )
    }
    val tenantId = service.authorisedColterTenantId
    // The service is bound to a single tenant, so a caller from any other tenant is refused before
    // the request body is read.
    if (tenantId != context.tenantId) return shadowTenantMismatch(call)
    val request = call.receive<HqDisableNettstayShadowRequest>()
    try {
        service.disable(
            tenantId = tenantId,
            requestedBy = context.human.userId,
            reason = request.reason.trim(),
        )
        call.respond(
            HqNettstayShadowDto(
                state = service.state(tenantId),
                latestReport = service.latest(tenantId),
                generatedAt = Clock.System.now(),
            ),
        )
    } catch (cause: IllegalArgumentException) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "SHADOW_REQUEST_INVALID",
                cause.message ?: "invalid Shadow request",
            ),
        )
    }
}
