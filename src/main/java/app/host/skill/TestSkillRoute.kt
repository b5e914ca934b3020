/*
 * Reads the request body, rejects a blank idempotency key before any service call, then passes the
 * request to SkillService.testSkill and turns its known exceptions into error bodies.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.TestSkillRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/** Runs a skill test for the received request. The idempotency key is required;
 * failures of the test itself are mapped to 409, 400 and 404 responses. */
internal suspend fun RoutingContext.testSkillRoute(skillService: SkillService) {
    // An absent body throws the same exception as a failed conversion, so both leave through one
    // error path.
    val req = call.receiveNullable<TestSkillRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<TestSkillRequest>())
    // A whitespace-only key such as "  " also fails this check.
    if (req.idempotencyKey.isBlank()) {
        call.respond(HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "idempotencyKey is required"))
        return
    }
    try {
        call.respond(skillService.testSkill(req))
    } catch (e: SkillActionOutcomeUnknownException) {
        // The message falls back to a fixed text when the exception has none.
        call.respond(HttpStatusCode.Conflict,
            ErrorResponse("OUTCOME_UNKNOWN", e.message ?: "test outcome unknown"))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    } catch (e: SkillNotFoundException) {
        // Any other exception propagates out of this function.
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", e.message ?: "not found"))
    }
}
