/*
 * Creates a record from the JSON body and an owner query parameter, then replies with the
 * service's value or an ErrorResponse carrying the failure code and message.
 */
package app.host.mentalthinking

import app.shared.contracts.http.CreateRecordRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun createRecordRoute(mentalThinkingService: MentalThinkingService, context: RoutingContext) {
    val call = context.call
    val req = call.receive<CreateRecordRequest>()
    // Without an owner parameter the record is created for user-local.
    val owner = context.call.request.queryParameters["owner"] ?: "user-local"
    when (val r = mentalThinkingService.createRecord(req, owner)) {
        is MentalThinkingService.Result.Ok -> call.respond(r.value)
        is MentalThinkingService.Result.Failure -> {
            val status = statusCodeFor(r.code)
            call.response.status(status)
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
