package app.host.module

import app.shared.contracts.http.CreateBundleRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Creates a new bundle.
 *
 * Body: CreateBundleRequest
 * Success: ModuleBundleDto
 * Errors:
 *  - 400 VALIDATION: the service rejected the request (IllegalArgumentException)
 *  - 409 CONFLICT: the service reported a conflicting state (IllegalStateException)
 */
internal class CreateBundleHandler(private val svc: CommercialCatalogueService) {
    suspend operator fun invoke(ctx: RoutingContext) {
        // Read outside the try, so a malformed body is not mapped to VALIDATION here and
        // propagates to the caller.
        val req = ctx.call.receive<CreateBundleRequest>()
        try {
            ctx.call.respond(svc.createBundle(req))
        } catch (e: IllegalArgumentException) {
            // The status is set before respond, because responding with an object alone would send
            // 200.
            ctx.call.response.status(HttpStatusCode.BadRequest)
            ctx.call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
        } catch (e: IllegalStateException) {
            ctx.call.response.status(HttpStatusCode.Conflict)
            ctx.call.respond(ErrorResponse("CONFLICT", e.message ?: "conflict"))
        }
    }
}
