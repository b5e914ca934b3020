/*
 * Returns every notification the service reports for the caller's tenant as an HqNotificationsDto.
 * The tenant comes from the ops context, and a null context ends the handler early.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.shared.contracts.http.HqNotificationsDto

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.listOpsNotifications(
    accessAuthorizer: HqAccessAuthorizer,
    notificationService: NotificationService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond<HqNotificationsDto>(notificationService.notifications(ctx.tenantId))
}
