/*
 * Replies with the service's records, passing the workspaceId query parameter, which is null when
 * absent.
 */
package app.host.mentalthinking

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun listRecordsRoute(mentalThinkingService: MentalThinkingService, context: RoutingContext) {
    val ws = context.call.request.queryParameters["workspaceId"]
    context.call.respond(mentalThinkingService.listRecords(ws))
}
