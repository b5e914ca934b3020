/*
 * Registers three HTTP endpoints on a Ktor Routing: a global text search scoped to the current
 * workspace and local user, plus index integrity check and rebuild endpoints that hand back the
 * index service's result unchanged.
 */
package app.host.search

import app.host.HostRuntime
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.GlobalSearchResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

fun Routing.searchRoutes(
    searchService: GlobalSearchService = HostRuntime.globalSearchService,
    indexService: app.host.search.SearchIndexService = HostRuntime.searchIndexService,
) {
    // Responds with at most 50 hits; `total` carries the full hit count.
    get("/api/search") {
        val q = call.queryParameters["q"].orEmpty()
        // A missing, empty or whitespace-only q is rejected with 400 before any search runs.
        if (q.isBlank()) { call.respond(HttpStatusCode.BadRequest, ErrorResponse("BAD_REQUEST", "query 'q' required")); return@get }
        val workspaceId = HostRuntime.conversationRepository.workspaceId()
        val all = searchService.search(q, workspaceId, HostRuntime.localUserId)
        // For example, 120 hits give 50 results with total 120.
        val results = all.take(50)
        call.respond(GlobalSearchResponse(query = q, results = results, total = all.size))
    }

    get("/api/search/index/integrity") {
        call.respond(indexService.integrityCheck())
    }

    post("/api/search/index/rebuild") {
        call.respond(indexService.rebuild())
    }
}
