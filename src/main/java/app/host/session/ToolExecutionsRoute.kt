/*
 * Lists a session's tool executions from the runtime, or answers 400 with a VALIDATION error when
 * sessionId is absent.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.getToolExecutions(toolRuntime: ToolRuntime) {
  val sessionId = call.parameters["sessionId"]
  if (sessionId == null) {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(ErrorResponse(code = "VALIDATION", message = "sessionId is required"))
    return
  }
  // An empty list is still sent as a normal response, not a 404.
  val executions = toolRuntime.listForSession(sessionId)
  call.respond(executions)
}
