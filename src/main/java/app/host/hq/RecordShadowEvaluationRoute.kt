/*
 * Records a reviewer's evaluation of a Shadow proposal against one Shadow run and returns the
 * updated run. The request must pass four checks in order: HQ access, an OWNER or OPERATOR role, a
 * caller tenant equal to the service's authorised tenant, and a non-blank runId path parameter.
 * Only then is the body read, trimmed into an evaluation with a random id and handed to the
 * service. The run the service returns is sent back with the current time.
 */
package app.host.hq

import app.host.shadow.NettstayShadowService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqNettstayShadowRunDto
import app.shared.contracts.http.HqRecordShadowEvaluationRequest
import app.shared.domain.HumanRole
import app.shared.domain.ShadowProposalEvaluation
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import kotlinx.datetime.Clock

suspend fun RoutingContext.recordShadowEvaluation(
    accessAuthorizer: HqAccessAuthorizer,
    service: NettstayShadowService,
) {
    // When requireHqAccess yields null, the handler only returns and sends no response of its own.
    val context = call.requireHqAccess(accessAuthorizer) ?: return
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        call.respond(HttpStatusCode.Forbidden, ErrorResponse("ROLE_REQUIRED", "recording a Shadow evaluation requires OWNER or OPERATOR authority"))
        return
    }
    val tenantId = service.authorisedColterTenantId
    if (tenantId != context.tenantId) {
        shadowTenantMismatch(call)
        return
    }
    // A missing or whitespace-only runId becomes empty, so "  " is rejected here before the body
    // is received.
    val runId = call.parameters["runId"]?.trim().orEmpty()
    if (runId.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("SHADOW_REQUEST_INVALID", "Shadow run id is required"))
        return
    }
    val request = call.receive<HqRecordShadowEvaluationRequest>()
    try {
        // List entries are trimmed and blank ones dropped, so [" a ", " "] becomes ["a"].
        // evaluatedBy comes from the authenticated user, never from the body.
        val evaluation = ShadowProposalEvaluation(
            id = "shadow-evaluation-${UUID.randomUUID()}",
            proposalId = request.proposalId.trim(),
            result = request.result,
            actualObservedOutcome = request.actualObservedOutcome.trim(),
            observedMetrics = request.observedMetrics.map { it.trim() }.filter { it.isNotBlank() },
            variance = request.variance.trim(),
            learningUpdate = request.learningUpdate.trim(),
            confidenceCalibration = request.confidenceCalibration.trim(),
            evidenceReferences = request.evidenceReferences.map { it.trim() }.filter { it.isNotBlank() },
            evaluatedBy = context.human.userId,
        )
        val run = service.recordEvaluation(tenantId, runId, evaluation)
        call.respond(HqNettstayShadowRunDto(run = run, generatedAt = Clock.System.now()))
    } catch (error: IllegalArgumentException) {
        // Any IllegalArgumentException raised inside the try, whether while building the
        // evaluation or while recording it, becomes a 400.
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("SHADOW_EVALUATION_INVALID", error.message ?: "invalid Shadow evaluation"))
    } catch (error: IllegalStateException) {
        // An IllegalStateException becomes a 409 Conflict.
        call.respond(HttpStatusCode.Conflict, ErrorResponse("SHADOW_EVALUATION_BLOCKED", error.message ?: "Shadow evaluation is blocked"))
    }
}
