/*
 * Answers a request for one tool by id, sending the tool that the runtime finds or an
 * ErrorResponse with a matching status.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ToolDefinitionDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.getToolById(toolRuntime: ToolRuntime) {
  val id = call.parameters["id"]
  if (id == null) {
    // The status is set first so that the error body is sent with 400 rather than the default
    // success status.
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
    return
  }
  val tool = toolRuntime.findTool(id)
  if (tool == null) {
    call.response.status(HttpStatusCode.NotFound)
    call.respond(ErrorResponse(code = "NOT_FOUND", message = "tool not found"))
    return
  }
  call.respond(tool)
}
