/*
 * Registers the attachment HTTP endpoints under /api/attachments and hands each request to the
 * given AttachmentService. Only the list endpoint is written inline; the other endpoints call
 * separate handler functions.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Routing.attachmentRoutes(service: AttachmentService) = route("/api") {
    route("/attachments") {
        get {
            val conversationId =
                call.queryParameters["conversationId"]
                    ?: run {
                        call.respond(
                            HttpStatusCode.BadRequest,
                            ErrorResponse(code = "VALIDATION", message = "conversationId is required"),
                        )
                        // Leaving the lambda here stops the request after the 400 reply, so
                        // listForConversation is never called with a missing conversationId.
                        return@get
                    }
            call.respond(service.listForConversation(conversationId))
        }
        // The create, fetch, bytes, delete and analyze routes all get the same service instance.
        post { createAttachmentHandler(service) }
        get("/{id}") { getAttachmentHandler(service) }
        get("/{id}/bytes") { getAttachmentBytesHandler(service) }
        delete("/{id}") { deleteAttachmentHandler(service) }
        post("/{id}/analyze") { analyzeAttachmentHandler(service) }
    }
}
