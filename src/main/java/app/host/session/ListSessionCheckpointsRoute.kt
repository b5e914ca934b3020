/*
 * Ktor handler that sends the checkpoints for the "sessionId" call parameter, or a 400 VALIDATION
 * error when that parameter is absent.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.listSessionCheckpoints(
    commitCheckpointService: CommitCheckpointService,
) {
    val sessionId = call.parameters["sessionId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "sessionId is required"))
        return
    }
    // The result of listForSession is sent as-is with the default status, and no 404 is produced
    // here.
    call.respond(commitCheckpointService.listForSession(sessionId))
}
