/*
 * Mounts the skill HTTP API under /api/skills and binds each method and path to a handler built
 * from the skill, improvement or import/export service passed in. Only the listing endpoint is
 * written inline. The private helper at the end runs an action and responds with its result, or
 * turns a domain exception into an ErrorResponse with a matching HTTP status.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.response.respond

/**
 * The returned Route is the /api node.
 */
fun Routing.skillRoutes(
    skillService: SkillService,
    improvementService: ImprovementService,
    importExportService: ImportExportService,
): Route = route("/api") {
    route("/skills") {
        get {
            // A missing q parameter arrives as null, so the service decides what an unfiltered
            // list means.
            val search = call.queryParameters["q"]
            call.respond(skillService.list(search))
        }
        get("{id}", getSkill(skillService))
        post(createSkill(skillService))
        patch("{id}", updateSkill(skillService))
        put("{id}/draft", saveDraft(skillService))
        post("{id}/submit-review", submitForReview(skillService))
        post("{id}/publish", publishSkill(skillService))
        post("{id}/deprecate", deprecateSkill(skillService))
        post("{id}/retire", retireSkill(skillService))
        get("{id}/versions", listVersions(skillService))
        get("{skillId}/versions/{versionId}", getVersion(skillService))
        get("{id}/assignments", listAssignments(skillService))
        // Ktor ranks constant path segments above parameters, so literal paths such as assignments
        // or resolution-preview are not captured as an {id}.
        post("assignments", createAssignment(skillService))
        delete("assignments/{assignmentId}", deleteAssignment(skillService))
        post("assignments/{assignmentId}/upgrade", upgradeAssignment(skillService))
        get("assignments/compatibility", checkCompatibility(skillService))
        get("agents/{agentId}/assignments", listAgentAssignments(skillService))
        post("test", testSkill(skillService))
        post("evaluate", evaluateSkill(skillService))
        post("{id}/rollback", rollbackSkill(skillService))
        get("resolution-preview", resolutionPreview(skillService))
        get("{id}/improvement/observations", listObservations(improvementService))
        post("improvement/observations", createObservation(improvementService))
        patch("improvement/observations/{observationId}", updateObservation(improvementService))
        get("{id}/improvement/proposals", listProposals(improvementService))
        post("improvement/proposals", createProposal(improvementService))
        patch("improvement/proposals/{proposalId}", updateProposal(improvementService))
        post("improvement/proposals/{proposalId}/approve", approveProposal(improvementService))
        post("improvement/proposals/{proposalId}/reject", rejectProposal(improvementService))
        get("{id}/export", exportSkill(importExportService))
        post("import", importSkills(importExportService))
    }
}

// Responds with the action's result, mapping domain failures to error responses.
private suspend inline fun <reified T : Any> ApplicationCall.respondImprovementAction(action: () -> T) = try {
    // Because the function is inline, the lambda may call suspend functions, and reified T gives
    // respond the concrete type to serialize.
    respond(action())
} catch (exception: SkillNotFoundException) {
    // The status is set before respond so the error body is sent with that status.
    response.status(HttpStatusCode.NotFound)
    respond(ErrorResponse("NOT_FOUND", exception.message ?: "skill resource not found"))
} catch (exception: SkillVersionConflictException) {
    response.status(HttpStatusCode.Conflict)
    respond(ErrorResponse("VERSION_CONFLICT", exception.message ?: "skill version changed"))
} catch (exception: SkillDraftConflictException) {
    response.status(HttpStatusCode.Conflict)
    respond(ErrorResponse("DRAFT_CONFLICT", exception.message ?: "skill draft changed"))
} catch (exception: SkillStateConflictException) {
    response.status(HttpStatusCode.Conflict)
    respond(ErrorResponse("STATE_CONFLICT", exception.message ?: "skill state changed"))
} catch (exception: IllegalArgumentException) {
    response.status(HttpStatusCode.BadRequest)
    respond(ErrorResponse("VALIDATION", exception.message ?: "invalid skill action"))
} catch (exception: IllegalStateException) {
    response.status(HttpStatusCode.Conflict)
    respond(ErrorResponse("STATE_CONFLICT", exception.message ?: "skill action is not permitted"))
}
