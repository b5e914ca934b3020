/*
 * Resolves a conflict by keeping one claim. It takes id from the path and keepClaimId from the
 * query string, and rejects either one if missing with 400 VALIDATION. It then calls
 * ConflictResolutionService.resolve and sends the Ok value, or an ErrorResponse with a status
 * mapped by statusCodeFor.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.resolveConflict(conflictResolutionService: ConflictResolutionService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }
    val keepClaimId = call.request.queryParameters["keepClaimId"]
    if (keepClaimId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "keepClaimId is required"))
        return
    }
    // The third argument is always the literal "local-user"; nothing in the request sets it.
    when (val r = conflictResolutionService.resolve(id, keepClaimId, "local-user")) {
        is ConflictResolutionService.Result.Ok -> {
            call.respond(r.value)
        }

        is ConflictResolutionService.Result.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
