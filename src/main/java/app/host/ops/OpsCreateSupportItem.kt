/*
 * Handles an ops request that opens a support item. Access is checked first. The JSON body is then
 * mapped into a service request scoped to the caller's tenant, and the new item's id is returned.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.opsCreateSupportItem(
    accessAuthorizer: HqAccessAuthorizer,
    supportService: SupportService,
) {
    // Stops when opsContext yields null. The tenant id always comes from this context, not from
    // the request body.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    val req = call.receive<CreateSupportItemRequest>()
    // An unrecognised source name falls back to OPERATOR.
    val id = supportService.create(
        CreateSupportRequest(tenantId = ctx.tenantId, source = runCatching { SupportSource.valueOf(req.source) }.getOrDefault(SupportSource.OPERATOR), category = req.category, title = req.title, detail = req.detail, security = req.security, serviceUnavailable = req.serviceUnavailable, dataLossRisk = req.dataLossRisk, customerImpact = req.customerImpact, workaroundAvailable = req.workaroundAvailable, affectedCount = req.affectedCount)
    )
    // Responds with a one-key map, for example {"supportId": id}.
    call.respond(mapOf("supportId" to id))
}
