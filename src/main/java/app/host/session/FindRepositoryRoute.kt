/*
 * Looks up one repository by its id parameter and responds with it, or with an ErrorResponse: 400
 * when the id is absent, 404 when the registry service returns null.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.findRepository(repositoryRegistryService: RepositoryRegistryService) {
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        // The return exits the whole handler, so nothing else is sent after the error.
        return
    }
    val repo = repositoryRegistryService.find(id)
        ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "repository not found"))
            return
        }
    call.respond(repo)
}
