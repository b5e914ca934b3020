package app.host.mentalthinking

import app.shared.contracts.http.GrantPermissionRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** POST handler granting a permission. */
suspend fun RoutingContext.grantPermissionRoute(permissionService: PermissionService) {
    // A body that cannot be converted to the request type throws here, so grant never runs.
    val req = call.receive<GrantPermissionRequest>()
    // Attribution comes from the `grantedBy` query parameter, defaulting to "user-local".
    val grantedBy = call.request.queryParameters["grantedBy"] ?: "user-local"
    call.respond(permissionService.grant(req, grantedBy))
}
