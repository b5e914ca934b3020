/*
 * Exposes HTTP endpoints under "/api" for three areas, all backed by injected services. The areas
 * are mental-thinking records, links, conflicts, publications and permissions; context assembly;
 * and compaction. Most endpoints hand the request to a named handler together with the matching
 * service. Only the config read and the link listing build their responses inline. Each service is
 * shared by every request that reaches its sub-route. statusCodeFor turns error codes into HTTP
 * statuses and sends any code it does not list to 500.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Registers the mental-thinking, permission, context-assembly and compaction
 * endpoints under "/api", each service family on its own sub-path.
 */
fun Routing.mentalThinkingAndContextRoutes(
    mentalThinkingService: MentalThinkingService,
    contextAssemblyService: ContextAssemblyService,
    compactionService: CompactionService,
    permissionService: PermissionService,
): Route = route("/api") {
        // Paths nest, so a request to GET /api/mental-thinking/records/abc reaches the record
        // lookup with id "abc".
        route("/mental-thinking") {
            get("/config") {
                val cfg = mentalThinkingService.currentConfig()
                // A null config gives 404 with code NOT_FOUND rather than an empty success body.
                if (cfg == null) call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "not configured"))
                else call.respond(cfg)
            }
            post("/config") { configureMentalThinkingRoute(mentalThinkingService) }

            get("/records") { listRecordsRoute(mentalThinkingService, this) }
            post("/records") { createRecordRoute(mentalThinkingService, this) }
            get("/records/{id}") { getRecordRoute(mentalThinkingService, this) }
            // Record changes use POST with a literal action segment, so "/records/{id}/update",
            // "/state" and "/freshness" stay distinct routes.
            post("/records/{id}/update") { handleUpdateRecord(mentalThinkingService) }
            // The new state and freshness come as query parameters (?state=, ?freshness=).
            post("/records/{id}/state") { handleUpdateRecordState(mentalThinkingService) }
            post("/records/{id}/freshness") { markFreshness(mentalThinkingService) }
            get("/search") { searchMentalThinking(mentalThinkingService) }

            get("/links/{recordId}") {
                // return@get ends the handler after the 400 VALIDATION reply, so listLinks is
                // never called with a null id.
                val recordId = call.parameters["recordId"] ?: return@get call.respond(
                    HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "recordId is required")
                )
                call.respond(mentalThinkingService.listLinks(recordId))
            }
            post("/links") { postLinkRecord(mentalThinkingService) }
            // GET "/links/{recordId}" cannot catch this path because that route answers only GET.
            post("/links/unlink") { postUnlinkRecord(mentalThinkingService) }

            get("/graph") { getKnowledgeGraph(mentalThinkingService) }
            get("/conflicts/{recordId}") { getConflicts(mentalThinkingService) }
            // The id here belongs to a conflict, while the GET above takes a record id.
            post("/conflicts/{id}/resolve") { resolveConflictRoute(mentalThinkingService) }

            get("/publications/{recordId}") { listPublicationsRoute(mentalThinkingService) }
            post("/publications/{id}/decide") { decidePublicationRoute(mentalThinkingService) }
            post("/reindex") { reindexRoute(mentalThinkingService) }

            get("/permissions") { listPermissionsRoute(permissionService) }
            post("/permissions/grant") { grantPermissionRoute(permissionService) }
            post("/permissions/revoke") { revokePermissionRoute(permissionService, this) }
        }

        route("/context") {
            post("/assemble") { assembleContextRoute(contextAssemblyService) }
            get("/usage") { contextUsageRoute(contextAssemblyService) }
        }

        route("/compaction") {
            // POST and GET share "/request", and Ktor picks the handler by method.
            post("/request") { requestCompactionRoute(compactionService) }
            get("/request") { compactionRequestRoute(compactionService) }
            get("/records") { compactionRecordsRoute(compactionService) }
            get("/active") { activePointerRoute(compactionService) }
            // Both compaction actions take an id in the same position, and the trailing "validate"
            // or "cancel" segment selects the handler.
            post("/{compactionId}/validate") { validateCompactionRoute(compactionService) }
            post("/{reqId}/cancel") { cancelCompactionRoute(compactionService) }
        }
    }

/** Map a stable error code to an HTTP status. */
internal fun statusCodeFor(code: String): HttpStatusCode = when (code) {
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "AUTHORITY_DENIED", "WORKSPACE_NOT_TENANT_OWNED", "POLICY_DISABLED" -> HttpStatusCode.Forbidden
    "VALIDATION", "PATH_ESCAPE", "PATH_NOT_FOUND" -> HttpStatusCode.BadRequest
    "VERSION_CONFLICT" -> HttpStatusCode.Conflict
    "UNAVAILABLE", "TIMED_OUT" -> HttpStatusCode.ServiceUnavailable
    else -> HttpStatusCode.InternalServerError
}
