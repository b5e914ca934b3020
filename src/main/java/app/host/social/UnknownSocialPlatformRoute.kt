/*
 * Answers any request routed here with 404 and a NOT_FOUND ErrorResponse, without reading
 * parameters or the body.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun unknownSocialPlatformRoute(context: RoutingContext) {
    context.call.response.status(HttpStatusCode.NotFound)
    context.call.respond(ErrorResponse("NOT_FOUND", "Unknown social platform route"))
}
