/*
 * Handles a request to switch on Nettstay Shadow for the caller's tenant. It passes three checks
 * in order before calling enable: HQ access, then the OWNER or OPERATOR role, then a match between
 * the caller's tenant and the service's authorised Colter tenant. On success it responds with the
 * tenant's state and latest entry plus a timestamp. Argument failures become 400 and state
 * failures become 409.
 */
package app.host.hq

import app.host.shadow.NettstayShadowService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqNettstayShadowDto
import app.shared.domain.HumanRole
import app.shared.domain.ShadowReadinessAttestation
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock

internal suspend fun RoutingContext.enableShadow(
    accessAuthorizer: HqAccessAuthorizer,
    service: NettstayShadowService,
    readinessProvider: (String) -> ShadowReadinessAttestation,
) {
    val context = call.requireHqAccess(accessAuthorizer) ?: return
    // Either role is enough; a caller with neither gets 403 and enable is never reached.
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "ROLE_REQUIRED",
                message = "enabling Nettstay Shadow requires OWNER or OPERATOR authority",
            ),
        )
        return
    }
    // This runs before readinessProvider, so a tenant mismatch triggers no readiness lookup.
    if (service.authorisedColterTenantId != context.tenantId) return shadowTenantMismatch(call)
    // readinessProvider is evaluated inside the try, so its exceptions are mapped the same way as
    // those from enable.
    try {
        service.enable(
            tenantId = context.tenantId,
            requestedBy = context.human.userId,
            readiness = readinessProvider(context.human.userId),
        )
        // State and latest are read only after enable returns, so the response reflects the
        // enabled state.
        call.respond(
            HqNettstayShadowDto(
                state = service.state(context.tenantId),
                latest = service.latest(context.tenantId),
                generatedAt = Clock.System.now(),
            ),
        )
    } catch (failure: IllegalArgumentException) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "SHADOW_READINESS_INVALID", message = failure.message ?: "invalid readiness evidence"),
        )
    } catch (failure: IllegalStateException) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(code = "SHADOW_READINESS_BLOCKED", message = failure.message ?: "Shadow readiness is blocked"),
        )
    }
}
