/*
 * Responds with whatever approvalService.listOpen returns, with no parameters or error handling.
 */
package app.host.session

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listOpenApprovals(approvalService: ApprovalService) {
    call.respond(approvalService.listOpen())
}
