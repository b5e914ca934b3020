/*
 * Registers a repository from the request body and passes the parsed request to the registry
 * service. An Ok result answers with its value, and a Failure answers with an ErrorResponse.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RegisterRepositoryRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.registerRepository(repositoryRegistryService: RepositoryRegistryService) {
    val req = call.receive<RegisterRepositoryRequest>()
    when (val r = repositoryRegistryService.register(req)) {
        is RepositoryRegistryService.Result.Ok -> call.respond(r.value)
        is RepositoryRegistryService.Result.Failure -> {
            // The failure code picks the HTTP status through statusCodeFor and is also echoed in
            // the body.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
