/*
 * Handles an HQ request to start a Nettstay Shadow run, behind the same access, role and
 * single-tenant gate as the disable handler. The optional Idempotency-Key header goes to the
 * service unchanged. On success the response carries the state and latest report, read after the
 * run. Service failures map to HTTP codes: an IllegalArgumentException gives 400, and an
 * IllegalStateException gives 409, reported as a blocked run.
 */
package app.host.hq

import app.host.shadow.NettstayShadowService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqNettstayShadowDto
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock

internal suspend fun RoutingContext.hqRunNettstayShadow(
    accessAuthorizer: HqAccessAuthorizer,
    service: NettstayShadowService,
) {
    val context = call.requireHqAccess(accessAuthorizer) ?: return
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        return call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                "ROLE_REQUIRED",
                "running Nettstay Shadow requires OWNER or OPERATOR authority",
            ),
        )
    }
    val tenantId = service.authorisedColterTenantId
    if (tenantId != context.tenantId) return shadowTenantMismatch(call)
    try {
        service.run(
            tenantId = tenantId,
            requestedBy = context.human.userId,
            idempotencyKey = call.request.headers["Idempotency-Key"],
        )
        return call.respond(
            HqNettstayShadowDto(
                state = service.state(tenantId),
                latestReport = service.latest(tenantId),
                generatedAt = Clock.System.now(),
            ),
        )
    } catch (cause: IllegalArgumentException) {
        return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "SHADOW_REQUEST_INVALID",
                cause.message ?: "invalid Shadow request",
            ),
        )
    } catch (cause: IllegalStateException) {
        return call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "SHADOW_RUN_BLOCKED",
                cause.message ?: "Shadow run is blocked",
            ),
        )
    }
}
