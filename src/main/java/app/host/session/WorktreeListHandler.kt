/*
 * Returns whatever WorktreeService.list yields as the response body, with no parameters or
 * filtering.
 */
package app.host.session

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class WorktreeListHandler(private val worktreeService: WorktreeService) {
    suspend fun handle(context: RoutingContext) {
        context.call.respond(worktreeService.list())
    }
}
