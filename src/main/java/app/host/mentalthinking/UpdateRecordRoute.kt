/*
 * Handles an update request for a record by reading the id path parameter, reading the request
 * body as an UpdateRecordRequest and passing both to the service. A missing id gets a 400
 * VALIDATION error and returns before the body is read. A null body is rethrown as a conversion
 * exception. A service Failure is sent with the status that statusCodeFor picks for its code.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpdateRecordRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleUpdateRecord(
    mentalThinkingService: MentalThinkingService,
) {
    val id =
        call.parameters["id"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
            // Leaves the handler so the service is never called without an id.
            return
        }
    // receiveNullable yields null for a null body, and that case is turned into the same exception
    // type a failed conversion raises.
    val req =
        call.receiveNullable<UpdateRecordRequest>() ?: throw CannotTransformContentToTypeException(
            typeOf<UpdateRecordRequest>(),
        )
    when (val r = mentalThinkingService.updateRecord(id, req)) {
        is MentalThinkingService.Result.Ok -> call.respond(r.value)
        is MentalThinkingService.Result.Failure -> {
            // The status is set before respond so the error body goes out with the mapped status.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
