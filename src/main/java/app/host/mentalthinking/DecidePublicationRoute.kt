/*
 * Handles a request to decide on one publication approval. It reads the id path parameter and a
 * decision body, then passes them with the decider to MentalThinkingService.decidePublication. The
 * result becomes either the approval DTO or an ErrorResponse.
 */
package app.host.mentalthinking

import app.shared.contracts.http.DecidePublicationRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.PublicationApprovalDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/** POST handler: records a decision on a publication approval. */
suspend fun RoutingContext.decidePublicationRoute(mentalThinkingService: MentalThinkingService) {
    val id = call.parameters["id"]
    // A missing id ends the call with 400 and code VALIDATION before the body is read.
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val req = call.receiveNullable<DecidePublicationRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<DecidePublicationRequest>())
    // Without a decidedBy query parameter, the decision is attributed to user-local.
    val decidedBy = call.request.queryParameters["decidedBy"] ?: "user-local"
    when (val r = mentalThinkingService.decidePublication(id, req.decision, req.reason, decidedBy)) {
        is MentalThinkingService.Result.Ok -> call.respond<PublicationApprovalDto>(r.value)
        is MentalThinkingService.Result.Failure -> {
            // The failure code picks both the HTTP status and the code field of the error body.
            call.response.status(statusCodeFor(r.code)); call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
