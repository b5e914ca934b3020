/*
 * Handles a request to resolve one conflict. It reads the id path parameter and a
 * ResolveConflictRequest body, then hands the whole request with the resolver to
 * MentalThinkingService.resolveConflict. It answers with the conflict DTO or an ErrorResponse.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.MentalThinkingConflictDto
import app.shared.contracts.http.ResolveConflictRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/** POST handler: resolves a conflict; the resolver comes from the resolvedBy query parameter. */
suspend fun RoutingContext.resolveConflictRoute(mentalThinkingService: MentalThinkingService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val req = call.receiveNullable<ResolveConflictRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<ResolveConflictRequest>())
    val resolvedBy = call.request.queryParameters["resolvedBy"] ?: "user-local"
    when (val r = mentalThinkingService.resolveConflict(id, req, resolvedBy)) {
        is MentalThinkingService.Result.Ok -> call.respond<MentalThinkingConflictDto>(r.value)
        is MentalThinkingService.Result.Failure -> {
            // The status from statusCodeFor is set before respond, so the error body is sent under
            // that status.
            call.response.status(statusCodeFor(r.code)); call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
