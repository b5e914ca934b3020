package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Releases are global, so the route needs the access check but no tenant id.
 */
suspend fun RoutingContext.releasesRoute(
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
) {
    // Only the access check matters here; releases are not tenant-scoped.
    opsContext(call, accessAuthorizer) ?: return
    // Reached only when opsContext returned a context.
    call.respond(queryService.releases())
}
