package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Backup status is global, so the route needs the access check but no tenant id.
 */
suspend fun RoutingContext.backupRoute(
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
) {
    // Only the access check matters here; backup status is not tenant-scoped.
    opsContext(call, accessAuthorizer) ?: return
    // Reached only when opsContext returned a context.
    call.respond(queryService.backup())
}
