/*
 * Updates the repository named by the id parameter using the request body, and maps the registry
 * service's Result to a response just as the register route does.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpdateRepositoryRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.updateRepository(repositoryRegistryService: RepositoryRegistryService) {
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // The body is read only after the id check, so a missing id answers 400 without parsing
    // anything.
    val req = call.receive<UpdateRepositoryRequest>()
    when (val r = repositoryRegistryService.update(id, req)) {
        is RepositoryRegistryService.Result.Ok -> call.respond(r.value)
        is RepositoryRegistryService.Result.Failure -> {
            // The status must be set before respond, which here sends only the body object.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
