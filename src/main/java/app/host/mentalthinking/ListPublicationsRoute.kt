/*
 * Returns the publication approvals of the record named by the recordId path parameter, as
 * MentalThinkingService.listPublications gives them.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** GET handler: lists the publication approvals of a record. */
suspend fun RoutingContext.listPublicationsRoute(mentalThinkingService: MentalThinkingService) {
    val recordId = call.parameters["recordId"]
    // A missing recordId yields 400 with code VALIDATION, and the service is not called.
    if (recordId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "recordId is required"))
        return
    }
    call.respond(mentalThinkingService.listPublications(recordId))
}
