/*
 * Handles a request to run an evaluation by reading an EvaluationRunRequest from the body,
 * rejecting a blank idempotencyKey, and passing the request to handleRunEvaluation. Three
 * exception types become error bodies with 409, 400 and 404 status codes. Any other exception
 * leaves handle unhandled.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.EvaluationRunRequest
import app.shared.contracts.http.EvaluationRunResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class EvaluationRunHandler(private val skillService: SkillService) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        val req = call.receive<EvaluationRunRequest>()
        // isBlank also rejects keys made only of whitespace, and the early return means the
        // service is never reached.
        if (req.idempotencyKey.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", "idempotencyKey is required"))
            return
        }
        try {
            call.respond(context.handleRunEvaluation(skillService, req))
        } catch (e: SkillActionOutcomeUnknownException) {
            // The status is set before respond so the ErrorResponse goes out with 409 rather than
            // the default status.
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("OUTCOME_UNKNOWN", e.message ?: "evaluation outcome unknown"))
        } catch (e: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
        } catch (e: SkillNotFoundException) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", e.message ?: "not found"))
        }
    }
}
