package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * `GET /api/hq/settings` — the Settings workspace read surface.
 *
 * Returns the settings for the human and tenant resolved by the access authorizer.
 * Requests that fail `requireHqAccess` get no further response from this handler.
 */
fun Route.hqSettingsRoute(accessAuthorizer: HqAccessAuthorizer, service: HqReadService) {
    get("/settings") {
        // A null context means requireHqAccess rejected the request, so the handler stops without
        // responding again.
        val context = call.requireHqAccess(accessAuthorizer) ?: return@get
        call.respond(service.settings(context.human, context.tenantId))
    }
}
