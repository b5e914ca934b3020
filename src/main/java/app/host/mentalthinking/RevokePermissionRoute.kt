/*
 * Revokes an agent's permission on a workspace named in the request body and answers with an ok
 * flag.
 */
package app.host.mentalthinking

import app.shared.contracts.http.RevokePermissionRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun revokePermissionRoute(permissionService: PermissionService, context: RoutingContext) {
    val call = context.call
    val req = call.receive<RevokePermissionRequest>()
    permissionService.revoke(req.agentId, req.workspaceId)
    // The reply is ok true whenever revoke returns without throwing.
    call.respond(mapOf("ok" to true))
}
