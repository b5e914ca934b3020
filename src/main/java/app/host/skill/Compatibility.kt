package app.host.skill

import app.shared.contracts.http.AssignmentCompatibilityDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.runBlocking

/**
 * Both query parameters must be present; the first missing one gets a 400 and the other is not
 * checked.
 */
internal suspend fun RoutingContext.compatibility(skillService: SkillService) {
    val agentId = call.queryParameters["agentId"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "agentId is required"))
        return
    }
    val skillVersionId = call.queryParameters["skillVersionId"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "skillVersionId is required"))
        return
    }
    // runBlocking here blocks the request thread until compatibility returns, even though this
    // function is already suspend.
    val result: AssignmentCompatibilityDto = runBlocking {
        skillService.compatibility(agentId, skillVersionId)
    }
    call.respond(result)
}
