/*
 * Handles a mark-read request by passing the body to service.markRead, then answering 204 with no
 * body on success or the failure's mapped status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.MarkReadRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleMarkRead(service: ConversationService) {
    // A missing body fails like a body that cannot be converted.
    val req = call.receiveNullable<MarkReadRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<MarkReadRequest>())
    when (val r = service.markRead(req)) {
        is ServiceResult.Ok -> call.respond(HttpStatusCode.NoContent)
        is ServiceResult.Failure -> call.respond(r.toStatus(), r.toErrorResponse())
    }
}
