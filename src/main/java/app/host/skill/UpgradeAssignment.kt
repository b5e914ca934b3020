/*
 * Upgrades an assignment whose id comes from the route path, and that id replaces any id in the
 * received body before the service call. Success responds with an ok flag set to true. State
 * conflicts, missing records and invalid arguments become 409, 404 and 400 errors, and each falls
 * back to a fixed message when the exception has none.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpgradeAssignmentRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.upgradeAssignment(skillService: SkillService) {
    val assignmentId = call.parameters["assignmentId"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "assignmentId is required"))
        return
    }
    val req = call.receive<UpgradeAssignmentRequest>()
    try {
        skillService.upgradeAssignment(req.copy(assignmentId = assignmentId))
        call.respond(mapOf("ok" to true))
    } catch (e: SkillStateConflictException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse(code = "STATE_CONFLICT", message = e.message ?: "cannot upgrade assignment"))
    } catch (e: SkillNotFoundException) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse(code = "NOT_FOUND", message = e.message ?: "not found"))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid request"))
    }
}
