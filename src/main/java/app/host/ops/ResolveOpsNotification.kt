/*
 * Resolves one ops notification within the caller's tenant, in the same way acknowledgement works.
 * A false result from the service becomes a 404.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.resolveOpsNotification(
    accessAuthorizer: HqAccessAuthorizer,
    notificationService: NotificationService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    val req = call.receive<ResolveNotificationRequest>()
    val ok = notificationService.resolve(ctx.tenantId, req.notificationId)
    if (ok) {
        call.respond(mapOf("ok" to "true"))
    } else {
        // The status is set before respond, so the ErrorResponse body is sent with 404 instead of
        // the default 200.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "notification not found"))
    }
}
