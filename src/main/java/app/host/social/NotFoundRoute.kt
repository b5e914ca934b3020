/*
 * Fallback handler that replies 404 with a NOT_FOUND error body naming an unknown route.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.notFoundRoute() {
    call.response.status(HttpStatusCode.NotFound)
    call.respond(ErrorResponse("NOT_FOUND", "Unknown EZRA social portal route"))
}
