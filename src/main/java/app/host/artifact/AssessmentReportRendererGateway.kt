/*
 * Sends the report render lifecycle to the Control Plane through the coordinator's
 * forwardPortalAuthority and decodes each reply with a kotlinx serializer. Every path is built
 * under /tenants/{tenant}/assessments/{assessment}, and report-scoped calls add /reports/{report}.
 * POSTs carry a JSON body and an idempotency key; GETs carry neither. The calls pair up in order:
 * prepare returns the attemptId that complete or fail then address, and prepareFinal returns the
 * finalizationId that completeFinal or failFinal address. The principal forwarded is null on the
 * staff route and the context's human otherwise.
 */
package app.host.artifact

import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.shared.contracts.http.AssessmentReportArtifactResolutionDto
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Control Plane's report renderer authority. The Control Plane owns reports, render attempts,
 * finalizations and which stored artifacts a report resolves to; the Host only renders and stores.
 * Staff-route calls go with the staff bearer; hosted customers with their portal session.
 */
class AssessmentReportRendererGateway(
    private val coordinator: AccountAuthCoordinator,
) {
    /**
     * Decoded reply of prepare: attemptId names the attempt that is later completed or failed, and
     * canonicalInputJson is the input to render for that attempt.
     */
    @Serializable
    data class RenderPreparation(
        val reportId: String,
        val reportVersion: Int,
        val attemptId: String,
        val canonicalInputJson: String,
    )

    /**
     * Decoded reply of prepareFinal; it adds finalizationId, the id that completeFinal and
     * failFinal put in their paths.
     */
    @Serializable
    data class FinalRenderPreparation(
        val reportId: String,
        val reportVersion: Int,
        val attemptId: String,
        val finalizationId: String,
        val canonicalInputJson: String,
    )

    /**
     * Only the canonicalInputJson field of the input-snapshot reply is decoded into this.
     */
    @Serializable
    private data class InputSnapshot(val canonicalInputJson: String)

    /**
     * Opens a render attempt: for tenant t1 and assessment a1 it POSTs {"reviewId": ...} to
     * /tenants/t1/assessments/a1/report-render-attempts.
     */
    suspend fun prepare(
        tenantId: String, assessmentId: String, reviewId: String, idempotencyKey: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<RenderPreparation> =
        post("${assessmentPath(tenantId, assessmentId)}/report-render-attempts", buildJsonObject { put("reviewId", reviewId) }.toString(),
            idempotencyKey, context, correlationId).decodePortalAuthority(RenderPreparation.serializer())

    /**
     * Encodes the request with the companion Json, so properties left at their defaults are still
     * sent; the reply is kept as an undecoded JsonElement.
     */
    suspend fun complete(
        tenantId: String, assessmentId: String, attemptId: String, request: CompleteAssessmentReportRenderRequest,
        idempotencyKey: String, context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<JsonElement> =
        post("${assessmentPath(tenantId, assessmentId)}/report-render-attempts/$attemptId/complete",
            json.encodeToString(CompleteAssessmentReportRenderRequest.serializer(), request), idempotencyKey, context, correlationId)
            .decodePortalAuthority(JsonElement.serializer())

    /**
     * Reports a failed attempt with a body that holds only failureCode; buildJsonObject escapes
     * the value.
     */
    suspend fun fail(
        tenantId: String, assessmentId: String, attemptId: String, failureCode: String, idempotencyKey: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<JsonElement> =
        post("${assessmentPath(tenantId, assessmentId)}/report-render-attempts/$attemptId/fail",
            buildJsonObject { put("failureCode", failureCode) }.toString(), idempotencyKey, context, correlationId)
            .decodePortalAuthority(JsonElement.serializer())

    /**
     * Starts a finalization of an existing report; the report id is in the path, so the body is an
     * empty JSON object.
     */
    suspend fun prepareFinal(
        tenantId: String, assessmentId: String, reportId: String, idempotencyKey: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<FinalRenderPreparation> =
        post("${reportPath(tenantId, assessmentId, reportId)}/finalizations", "{}", idempotencyKey, context, correlationId)
            .decodePortalAuthority(FinalRenderPreparation.serializer())

    /**
     * Uses the same body encoding as complete, but is addressed to a finalization under the report
     * path instead of to a render attempt.
     */
    suspend fun completeFinal(
        tenantId: String, assessmentId: String, reportId: String, finalizationId: String,
        request: CompleteAssessmentReportRenderRequest, idempotencyKey: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<JsonElement> =
        post("${reportPath(tenantId, assessmentId, reportId)}/finalizations/$finalizationId/complete",
            json.encodeToString(CompleteAssessmentReportRenderRequest.serializer(), request), idempotencyKey, context, correlationId)
            .decodePortalAuthority(JsonElement.serializer())

    /**
     * Counterpart of fail for a finalization, with the same body that holds only failureCode.
     */
    suspend fun failFinal(
        tenantId: String, assessmentId: String, reportId: String, finalizationId: String, failureCode: String,
        idempotencyKey: String, context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<JsonElement> =
        post("${reportPath(tenantId, assessmentId, reportId)}/finalizations/$finalizationId/fail",
            buildJsonObject { put("failureCode", failureCode) }.toString(), idempotencyKey, context, correlationId)
            .decodePortalAuthority(JsonElement.serializer())

    /**
     * Read-only lookup of the artifacts that a report's preview resolves to; the GET sends no body
     * and no idempotency key.
     */
    suspend fun resolvePreview(
        tenantId: String, assessmentId: String, reportId: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto> =
        get("${reportPath(tenantId, assessmentId, reportId)}/preview-artifacts", context, correlationId)
            .decodePortalAuthority(AssessmentReportArtifactResolutionDto.serializer())

    /**
     * Takes no report id, because the released report is addressed through the assessment path
     * alone.
     */
    suspend fun resolveReleased(
        tenantId: String, assessmentId: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto> =
        get("${assessmentPath(tenantId, assessmentId)}/released-report/artifacts", context, correlationId)
            .decodePortalAuthority(AssessmentReportArtifactResolutionDto.serializer())

    /** The canonical input the released report was rendered from, or null when it cannot be had. */
    suspend fun resolveReleasedInputSnapshot(
        tenantId: String, assessmentId: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ): String? =
        when (val result = get("${assessmentPath(tenantId, assessmentId)}/released-report/input-snapshot", context, correlationId)
            .decodePortalAuthority(InputSnapshot.serializer())) {
            is AssessmentPortalArtifactGatewayResult.Success -> result.value.canonicalInputJson
            else -> null
        }

    /**
     * Shared POST step: forwards the context's authorization value and the idempotency key along
     * with the body.
     */
    private suspend fun post(
        path: String, body: String, idempotencyKey: String,
        context: AssessmentReportRendererRequestContext, correlationId: String?,
    ) = coordinator.forwardPortalAuthority(
        AssessmentPortalProxyMethod.POST, path, body, correlationId, idempotencyKey, context.authorization, principal(context),
    )

    /**
     * GETs pass null for both the body and the idempotency key.
     */
    private suspend fun get(path: String, context: AssessmentReportRendererRequestContext, correlationId: String?) =
        coordinator.forwardPortalAuthority(
            AssessmentPortalProxyMethod.GET, path, null, correlationId, null, context.authorization, principal(context),
        )

    // Staff calls carry the staff member's own bearer; only customers use a hosted portal session.
    private fun principal(context: AssessmentReportRendererRequestContext) = if (context.staffReleasedRoute) null else context.human

    /**
     * Ids are interpolated as given, with no URL encoding.
     */
    private fun assessmentPath(tenantId: String, assessmentId: String) = "/tenants/$tenantId/assessments/$assessmentId"

    /**
     * Nests report calls under the assessment path, for example
     * /tenants/t1/assessments/a1/reports/r1.
     */
    private fun reportPath(tenantId: String, assessmentId: String, reportId: String) =
        "${assessmentPath(tenantId, assessmentId)}/reports/$reportId"

    private companion object {
        /**
         * encodeDefaults makes request properties that hold their default values appear in the
         * encoded JSON instead of being dropped.
         */
        val json = Json { encodeDefaults = true }
    }
}
