/*
 * Route handler that responds with the result of the service's ensureDefaultTenant call.
 */
package app.host.module

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.ensureDefaultTenant(service: ModuleService) {
    call.respond(service.ensureDefaultTenant())
}
