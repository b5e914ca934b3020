package app.host.mentalthinking

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** GET handler listing permissions, optionally filtered by the `agentId` query parameter. */
suspend fun RoutingContext.listPermissionsRoute(permissionService: PermissionService) {
    val agentId = call.request.queryParameters["agentId"]
    // Only an absent parameter lists all. Any present value, even blank, goes to listForAgent.
    val list = if (agentId != null) permissionService.listForAgent(agentId)
               else permissionService.listAll()
    call.respond(list)
}
