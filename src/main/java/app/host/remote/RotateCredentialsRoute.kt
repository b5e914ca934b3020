/*
 * Runs credential rotation on the runtime and replies with its result when it succeeds.
 */
package app.host.remote

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondRotateCredentials(runtime: RemoteRuntime) {
    val result = runtime.rotateCredentials()
    if (result.isSuccess) {
        call.respond(result.getOrThrow())
    } else {
        // Every failure becomes a 409 with code UNAVAILABLE, carrying the exception message or a
        // fixed fallback text.
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse("UNAVAILABLE", result.exceptionOrNull()?.message ?: "rotation failed"),
        )
    }
}
