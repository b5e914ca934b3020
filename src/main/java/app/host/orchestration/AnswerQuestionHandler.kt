/*
 * Answers a question over POST: the route id and the AnswerQuestionRequestV2 body go to the
 * service, whose Ok or Failure result becomes the response.
 */
package app.host.orchestration

import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

class AnswerQuestionHandler(private val service: OrchestrationService) {
    suspend operator fun invoke(post: RoutingContext) {
        val id = post.call.parameters["id"] ?: return post.call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "id is required"),
        )
        // An empty body gives null, so it is rejected with the exception type Ktor's receive uses
        // when content cannot be converted.
        val req = post.call.receiveNullable<AnswerQuestionRequestV2>() ?: throw CannotTransformContentToTypeException(
            typeOf<AnswerQuestionRequestV2>(),
        )
        // The id from the path takes precedence over the one in the body
        when (val r = service.answerQuestion(req.copy(questionId = id))) {
            is OrchestrationService.InstructionResult.Ok -> post.call.respond(r.value)
            is OrchestrationService.InstructionResult.Failure ->
                post.call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
        }
    }

}
