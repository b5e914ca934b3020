/*
 * Removes a skill assignment named by the assignmentId path parameter, answering 400 when it is
 * absent, 404 when SkillService.unassign returns false, and 204 with no body on success.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.unassignSkill(skillService: SkillService) {
    val assignmentId = call.parameters["assignmentId"]
    if (assignmentId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "assignmentId is required"))
        return
    }
    // A false result is answered as an unknown assignment.
    val ok = skillService.unassign(assignmentId)
    if (!ok) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", "assignment not found"))
        return
    }
    call.respond(HttpStatusCode.NoContent)
}
