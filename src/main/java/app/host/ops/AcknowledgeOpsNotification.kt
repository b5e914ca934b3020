/*
 * Acknowledges one ops notification within the caller's tenant. The body gives the notification
 * id, and the service's boolean result picks between an ok map and a 404 error.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.acknowledgeOpsNotification(
    accessAuthorizer: HqAccessAuthorizer,
    notificationService: NotificationService,
) {
    // A null context ends the handler without sending any response from this function.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    val req = call.receive<AcknowledgeRequest>()
    val ok = notificationService.acknowledge(ctx.tenantId, req.notificationId)
    if (ok) {
        call.respond(mapOf("ok" to "true"))
    } else {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "notification not found or not open"))
    }
}
