package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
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
fun Routing.phase8Routes(
    mentalThinkingService: MentalThinkingService,
    contextAssemblyService: ContextAssemblyService,
    compactionService: CompactionService,
    permissionService: PermissionService,
): Route = route("/api") {
        route("/mental-thinking") {
            get("/config") {
                val cfg = mentalThinkingService.currentConfig()
                if (cfg == null) call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "not configured"))
                else call.respond(cfg)
            }
            post("/config") {
                val req: mkMentalConfig = call.receive()
                call.respond(mentalThinkingService.configure(req))
            }

            get("/records") { call.respond(mentalThinkingService.searchRecords("", "", emptySet())) }
            post("/records") {
                val req: mkCreateMentalRecord = call.receive()
                call.respond(mentalThinkingService.createRecord(req))
            }
            get("/records/{id}") {
                val id = call.parameters["id"]!!
                call.respond(mentalThinkingService.getRecord(id) ?: return@get call.respond(HttpStatusCode.NotFound))
            }
            post("/records/{id}/update") {
                val id = call.parameters["id"]!!
                val req: mapUpdateMentalRecord = call.receive()
                call.respond(mentalThinkingService.updateRecord(id, req))
            }
            post("/records/{id}/state") {
                val id = call.parameters["id"]!!
                val req: mkUpdateRecordState = call.receive()
                call.respond(mentalThinkingService.updateRecordState(id, req))
            }
            post("/records/{id}/freshness") {
                val id = call.parameters["id"]!!
                val req: mkChangeFreshness = call.receive()
                call.respond(mentalThinkingService.changeFreshness(id, req))
            }
            get("/search") { call.respond(mentalThinkingService.searchRecords("", "", emptySet())) }

            get("/links/{recordId}") {
                val recordId = call.parameters["recordId"] ?: return@get call.respond(
                    HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "recordId is required")
                )
                call.respond(mentalThinkingService.listLinks(recordId))
            }
            post("/links") {
                val req: mkCreateSemanticLink = call.receive()
                call.respond(mentalThinkingService.createLink(req))
            }
            post("/links/unlink") {
                val req: mkUnlinkSemanticLink = call.receive()
                call.respond(mentalThinkingService.unlinkSemanticLink(req))
            }

            get("/graph") { call.respond(mentalThinkingService.getGraph("")) }
            get("/conflicts/{recordId}") {
                call.respond(mentalThinkingService.listConflicts("").map { mkMentalConflict(recordA = it) })
            }
            post("/conflicts/{id}/resolve") {
                call.parameters["id"]!!
                val req: mkResolveConflict = call.receive()
                call.respond(mentalThinkingService.resolveConflict(req))
            }

            get("/publications/{recordId}") {
                call.respond(mentalThinkingService.listPublications(""))
            }
            post("/publications/{id}/decide") {
                call.parameters["id"]!!
                val req: mkDecidePublication = call.receive()
                call.respond(mentalThinkingService.decidePublication(req))
            }
            post("/reindex") { call.respond(mkVectorReindexResult(success = true)) }

            get("/permissions") { call.respond(permissionService.listGrants("")) }
            post("/permissions/grant") {
                val req: mkGrantPermission = call.receive()
                call.respond(permissionService.grant(req))
            }
            post("/permissions/revoke") {
                val req: mkRevokePermission = call.receive()
                call.respond(permissionService.revoke(req))
            }
        }

        route("/context") {
            post("/assemble") {
                val req: mkAssembleContext = call.receive()
                call.respond(contextAssemblyService.assemble(req))
            }
            get("/usage") { call.respond(contextAssemblyService.getUsage("")) }
        }

        route("/compaction") {
            post("/request") {
                val req: mkCompactRequest = call.receive()
                call.respond(compactionService.requestCompact(req))
            }
            get("/request") { call.respond(compactionService.getRequest("")) }
            get("/records") { call.respond(compactionService.listRecords("")) }
            get("/active") { call.respond(compactionService.getActive("")) }
            post("/{compactionId}/validate") {
                call.parameters["compactionId"]!!
                val req: mkValidateCompactionSummary = call.receive()
                call.respond(compactionService.validateSummary(req))
            }
            post("/{reqId}/cancel") {
                call.parameters["reqId"]!!
                call.respond(compactionService.cancelRequest(""))
            }
        }
    }

/** Map a stable error code to an HTTP status. */
private fun statusCodeFor(code: String): HttpStatusCode = when (code) {
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "AUTHORITY_DENIED", "WORKSPACE_NOT_TENANT_OWNED", "POLICY_DISABLED" -> HttpStatusCode.Forbidden
    "VALIDATION", "PATH_ESCAPE", "PATH_NOT_FOUND" -> HttpStatusCode.BadRequest
    "VERSION_CONFLICT" -> HttpStatusCode.Conflict
    "UNAVAILABLE", "TIMED_OUT" -> HttpStatusCode.ServiceUnavailable
    else -> HttpStatusCode.InternalServerError
}
