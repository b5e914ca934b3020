/*
 * Returns the service's record for the path id, scoped by the required conversationId query
 * parameter. A missing conversationId gives 400, and a null lookup gives 404; the bytes themselves
 * are never read here.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.attachmentMetadata(service: AttachmentService) {
    val id = call.parameters["id"]!!
    val conversationId = call.queryParameters["conversationId"]
    if (conversationId == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "conversationId is required"))
        return
    }
    val dto = service.get(id, conversationId) ?: run {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "attachment not found"))
        return
    }
    call.respond(dto)
}
