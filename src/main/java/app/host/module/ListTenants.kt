/*
 * Route handler that responds with the service's tenant list as the body.
 */
package app.host.module

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listTenants(service: ModuleService) {
    call.respond(service.listTenants())
}
