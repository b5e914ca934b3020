/*
 * Handles a POST that refreshes the git status of one registered repository, named by the id path
 * parameter, and replies with the service's value or an ErrorResponse.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun refreshRepositoryStatus(repositoryRegistryService: RepositoryRegistryService, post: RoutingContext) {
    val id = post.call.parameters["id"]
    // A missing id gets a 400 VALIDATION error, and returning early keeps the call from being
    // answered twice.
    if (id == null) {
        post.call.response.status(HttpStatusCode.BadRequest)
        post.call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    when (val r = repositoryRegistryService.refreshGitStatus(id)) {
        is RepositoryRegistryService.Result.Ok -> post.call.respond(r.value)
        is RepositoryRegistryService.Result.Failure -> {
            // The status is set before respond so the error body is sent with the code mapped from
            // the failure.
            post.call.response.status(statusCodeFor(r.code))
            post.call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
