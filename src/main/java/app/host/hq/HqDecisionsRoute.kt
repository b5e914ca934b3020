/*
 * Serves a tenant's decisions only when HQ access is granted and the human holds OWNER or
 * OPERATOR, turning a SQLException from the read into a 503.
 */
package app.host.hq

import app.shared.contracts.http.ErrorResponse
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.sql.SQLException

internal suspend fun RoutingContext.hqDecisions(accessAuthorizer: HqAccessAuthorizer, service: HqReadService) {
    // A null context means access was not granted, so the handler stops.
    val context = call.requireHqAccess(accessAuthorizer) ?: return
    // Either role is enough; lacking both gives 403 before any store read.
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        call.respond(HttpStatusCode.Forbidden, ErrorResponse("FORBIDDEN", "company decisions require OWNER/OPERATOR authority"))
        return
    }
    val decisions = try {
        service.decisions(context.tenantId)
    } catch (_: SQLException) {
        call.application.environment.log.warn("Company objective store is unavailable")
        call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("OBJECTIVES_UNAVAILABLE", "company decisions are unavailable"))
        return
    }
    call.respond(decisions)
}
