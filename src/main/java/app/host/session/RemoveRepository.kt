/*
 * Handles a POST that removes a registered repository by its id path parameter, answering 204 on
 * success or an ErrorResponse on failure.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun removeRepository(repositoryRegistryService: RepositoryRegistryService, post: RoutingContext) {
    val id = post.call.parameters["id"]
    // A missing id gets a 400 VALIDATION error and returns before the service is called.
    if (id == null) {
        post.call.response.status(HttpStatusCode.BadRequest)
        post.call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // On success only a 204 No Content status is sent, with no body, and failure codes go through
    // the same statusCodeFor mapping.
    when (val r = repositoryRegistryService.remove(id)) {
        is RepositoryRegistryService.Result.Ok -> post.call.respond(HttpStatusCode.NoContent)
        is RepositoryRegistryService.Result.Failure -> {
            post.call.response.status(statusCodeFor(r.code))
            post.call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
