/*
 * Handles one delete request by reading the path id and the required conversationId, calling
 * AttachmentService.remove, and mapping its boolean to 204 or 404.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Removes the attachment `{id}` of `?conversationId=`: 204 when removed, 404 otherwise,
 *  400 when conversationId is missing. */
internal suspend fun RoutingContext.deleteAttachmentRoute(svc: AttachmentService) {
    val attachmentId = call.parameters["id"]!!
    val conversationId = call.request.queryParameters["conversationId"]
        ?: return call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "conversationId is required"))
    // A false result from remove always becomes a 404, whatever the cause.
    if (svc.remove(attachmentId, conversationId)) {
        call.respond(HttpStatusCode.NoContent)
    } else {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "attachment not found"))
    }
}
