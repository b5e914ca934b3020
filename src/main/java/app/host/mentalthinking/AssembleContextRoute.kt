package app.host.mentalthinking

import app.host.security.securityPrincipal
import app.shared.contracts.http.AssembleContextRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * `POST` handler: assembles context for the received [AssembleContextRequest].
 *
 * The optional `workspaceId` query parameter and the tenant memberships of the
 * authenticated human (null when there is none) are handed to
 * [ContextAssemblyService], which decides what the caller may see. A failure
 * is answered with the status from [statusCodeFor] and an [ErrorResponse].
 */
internal suspend fun RoutingContext.assembleContextRoute(
    contextAssemblyService: ContextAssemblyService,
) {
    // The body is read before any query parameter, so a malformed body fails here and the service
    // is never called.
    val req = call.receive<AssembleContextRequest>()
    val workspaceId = call.request.queryParameters["workspaceId"]
    // The safe calls make this null both when there is no principal and when the principal has no
    // human, so an unauthenticated call still reaches the service and only the service decides
    // what a null allows.
    val callerTenantKeys = securityPrincipal(call)?.human?.tenantMemberships
    when (val r = contextAssemblyService.assembleContext(req, workspaceId = workspaceId, callerTenantKeys = callerTenantKeys)) {
        is ContextAssemblyService.Result.Ok -> call.respond(r.value)
        is ContextAssemblyService.Result.Failure ->
            call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
