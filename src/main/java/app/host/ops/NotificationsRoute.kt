/*
 * Answers a request with the notifications for the caller's tenant.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.notificationsRoute(
    accessAuthorizer: HqAccessAuthorizer,
    notificationService: NotificationService,
) {
    // Nothing is queried when opsContext yields null.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(notificationService.notifications(ctx.tenantId))
}
