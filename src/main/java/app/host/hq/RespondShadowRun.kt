/*
 * Returns one shadow run by id for the caller's tenant after the HQ access and authorised-tenant
 * checks. A blank id gets 400, and an IllegalArgumentException from loadRun gets 404.
 */
package app.host.hq

import app.host.shadow.NettstayShadowService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqNettstayShadowRunDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock

internal suspend fun RoutingContext.respondShadowRun(
    accessAuthorizer: HqAccessAuthorizer,
    service: NettstayShadowService,
) {
    val context = call.requireHqAccess(accessAuthorizer) ?: return
    if (service.authorisedColterTenantId != context.tenantId) return shadowTenantMismatch(call)
    // A missing parameter and a whitespace-only value both end up empty and are rejected below,
    // while " abc " is looked up as "abc".
    val runId = call.parameters["runId"]?.trim().orEmpty()
    if (runId.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "SHADOW_REQUEST_INVALID", message = "Shadow run id is required"),
        )
        return
    }
    // Only IllegalArgumentException is caught, so any other failure from loadRun propagates.
    try {
        call.respond(
            HqNettstayShadowRunDto(
                run = service.loadRun(context.tenantId, runId),
                generatedAt = Clock.System.now(),
            ),
        )
    } catch (failure: IllegalArgumentException) {
        call.respond(
            HttpStatusCode.NotFound,
            ErrorResponse(code = "SHADOW_RUN_NOT_FOUND", message = failure.message ?: "Shadow run not found"),
        )
    }
}
