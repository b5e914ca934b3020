/*
 * Answers a tools-listing request with whatever the tool runtime returns.
 */
package app.host.session

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listTools(toolRuntime: ToolRuntime) {
    call.respond(toolRuntime.listTools())
}
