/*
 * Serves assessment report rendering, finalization and retrieval over HTTP, mounting one endpoint
 * set under a portal prefix and again under a staff prefix. A render or finalize request is
 * checked, then prepared through the renderer gateway, rendered and stored by the artifact
 * service, and reported back to the gateway as complete or failed. Preview and released downloads
 * resolve artifact ids through the gateway and load stored bytes from the artifact service.
 * Released downloads fall back to rendering the released input snapshot when no stored bytes
 * exist. Each private helper that fails has already sent the HTTP response before returning null,
 * so callers only need to stop.
 */
package app.host.artifact

import app.host.HostRuntime
import app.host.account.assessmentPortalCallerAuthorization
import app.host.persistence.AssessmentPortalArtifactKind
import app.host.security.securityPrincipal
import app.shared.contracts.http.AssessmentReportArtifactResolutionDto
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Mounts the same endpoints twice; the only difference between the two prefixes is the staffRealm
 * flag, which ends up as staffReleasedRoute in the request context passed to the gateway.
 */
fun Routing.assessmentReportRoutes(
    rendererGateway: AssessmentReportRendererGateway,
    artifactService: GeneratedAssessmentReportArtifactService,
) {
    route("/api/portal/assessment-reports") { mountAssessmentReportEndpoints(rendererGateway, artifactService, staffRealm = false) }
    route("/api/hq/staff/assessment-reports") { mountAssessmentReportEndpoints(rendererGateway, artifactService, staffRealm = true) }
}

/**
 * Every handler here sends exactly one response: either an early error from a helper that returned
 * null, or the final result.
 */
private fun Route.mountAssessmentReportEndpoints(
    rendererGateway: AssessmentReportRendererGateway,
    artifactService: GeneratedAssessmentReportArtifactService,
    staffRealm: Boolean,
) {
    // Steps run in a fixed order: caller context, body validation, idempotency key, gateway
    // prepare, render and store, then gateway complete or fail. A failure at any step ends the
    // request before later steps run, so nothing is stored unless prepare succeeded.
    post("/render") {
        val requestContext = call.reportRendererRequestContext(staffRealm) ?: return@post
        val request = call.receive<RenderAssessmentReportRequest>()
        if (!request.valid()) return@post call.respond(io.ktor.http.HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "report render request is invalid"))
        // The trimmed key must be 8 to 200 characters; "  abc123  " trims to "abc123" (6
        // characters) and gets 400, just as a missing header does.
        val key = call.request.headers["Idempotency-Key"]?.trim()?.takeIf { it.length in 8..200 }
            ?: return@post call.respond(io.ktor.http.HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Idempotency-Key header is required"))
        // An optional header: absent, blank or over 200 characters after trimming becomes null,
        // never an error.
        val correlation = call.request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..200 }
        // Prepare supplies the reportId, attemptId, reportVersion and canonical input JSON that
        // every later step uses; the body's reviewId is only sent here.
        val preparation = when (val result = rendererGateway.prepare(
            request.tenantId, request.assessmentId, request.reviewId, key, requestContext, correlation,
        )) {
            is AssessmentPortalArtifactGatewayResult.Success -> result.value
            // The early return keeps preparation non-null for the rest of the handler.
            AssessmentPortalArtifactGatewayResult.NotFound -> return@post call.respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "assessment report render is unavailable"))
            is AssessmentPortalArtifactGatewayResult.Rejected -> return@post call.respondReportGatewayFailure(result)
        }
        // The header idempotency key is passed through to the artifact service unchanged, so a
        // retried request reaches the store with the same key.
        when (val generated = artifactService.renderAndStore(
            request.tenantId, request.assessmentId, preparation.reportId, preparation.attemptId,
            key, preparation.canonicalInputJson, auditActor = requestContext, correlationId = correlation,
        )) {
            is GeneratedAssessmentReportPackageResult.Ready -> {
                // The completion request carries the package id, renderer identity, profile digest
                // and both artifact ids with their integrity digests, so the gateway can record
                // exactly what was stored for this attempt.
                when (val complete = rendererGateway.complete(
                    request.tenantId, request.assessmentId, preparation.attemptId,
                    CompleteAssessmentReportRenderRequest(
                        generated.value.packageId, generated.value.rendererId, generated.value.rendererVersion,
                        generated.value.renderProfileDigest, generated.value.html.artifactId, generated.value.html.integrityDigest,
                        generated.value.pdf.artifactId, generated.value.pdf.integrityDigest, generated.value.pageCount,
                    ), key, requestContext, correlation,
                )) {
                    is AssessmentPortalArtifactGatewayResult.Success -> call.respond(RenderAssessmentReportResponse(preparation.reportId, preparation.reportVersion, "READY_FOR_REVIEW"))
                    // A NotFound from complete is reported with the same message as one from
                    // prepare.
                    AssessmentPortalArtifactGatewayResult.NotFound -> call.respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "assessment report render is unavailable"))
                    is AssessmentPortalArtifactGatewayResult.Rejected -> call.respondReportGatewayFailure(complete)
                }
            }
            is GeneratedAssessmentReportPackageResult.Conflict -> {
                // The result of fail is not inspected; the caller gets 409 whatever the gateway
                // returns.
                rendererGateway.fail(request.tenantId, request.assessmentId, preparation.attemptId, "HOST_RENDER_CONFLICT", key, requestContext, correlation)
                call.respond(io.ktor.http.HttpStatusCode.Conflict, ErrorResponse("RENDER_CONFLICT", generated.message))
            }
            is GeneratedAssessmentReportPackageResult.PartialFailure -> {
                // A partial failure is reported to the gateway and answered with 503, carrying the
                // artifact service's message.
                rendererGateway.fail(request.tenantId, request.assessmentId, preparation.attemptId, "HOST_PARTIAL_FAILURE", key, requestContext, correlation)
                call.respond(io.ktor.http.HttpStatusCode.ServiceUnavailable, ErrorResponse("REPORT_RENDER_PARTIAL_FAILURE", generated.message))
            }
        }
    }

    // Same flow as render, but keyed by reportId instead of reviewId and using the final variants
    // of the gateway calls.
    post("/finalize") {
        val requestContext = call.reportRendererRequestContext(staffRealm) ?: return@post
        val request = call.receive<FinalizeAssessmentReportRequest>()
        if (!request.valid()) return@post call.respond(io.ktor.http.HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "report finalization request is invalid"))
        val key = call.request.headers["Idempotency-Key"]?.trim()?.takeIf { it.length in 8..200 }
            ?: return@post call.respond(io.ktor.http.HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Idempotency-Key header is required"))
        val correlation = call.request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..200 }
        // prepareFinal also supplies the finalizationId, which later identifies this finalization
        // to completeFinal and failFinal.
        val preparation = when (val result = rendererGateway.prepareFinal(
            request.tenantId, request.assessmentId, request.reportId, key, requestContext, correlation,
        )) {
            is AssessmentPortalArtifactGatewayResult.Success -> result.value
            AssessmentPortalArtifactGatewayResult.NotFound -> return@post call.respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "assessment report finalization is unavailable"))
            is AssessmentPortalArtifactGatewayResult.Rejected -> return@post call.respondReportGatewayFailure(result)
        }
        // The store key is built from finalizationId, not from the header, so two finalize
        // requests with different header keys but the same finalizationId reach the store with the
        // same key; the header key still goes to the gateway calls.
        when (val generated = artifactService.renderAndStore(
            request.tenantId, request.assessmentId, preparation.reportId, preparation.attemptId,
            idempotencyKey = "report-finalization-${preparation.finalizationId}",
            canonicalInputJson = preparation.canonicalInputJson,
            packageStage = GeneratedAssessmentReportPackageStage.FINAL,
            auditActor = requestContext,
            correlationId = correlation,
        )) {
            is GeneratedAssessmentReportPackageResult.Ready -> when (val complete = rendererGateway.completeFinal(
                request.tenantId, request.assessmentId, request.reportId, preparation.finalizationId,
                CompleteAssessmentReportRenderRequest(
                    generated.value.packageId, generated.value.rendererId, generated.value.rendererVersion,
                    generated.value.renderProfileDigest, generated.value.html.artifactId, generated.value.html.integrityDigest,
                    generated.value.pdf.artifactId, generated.value.pdf.integrityDigest, generated.value.pageCount,
                ),
                key,
                requestContext,
                correlation,
            )) {
                is AssessmentPortalArtifactGatewayResult.Success -> call.respond(
                    RenderAssessmentReportResponse(preparation.reportId, preparation.reportVersion, "FINAL_READY"),
                )
                // As with render, complete's NotFound reuses the prepare-step message.
                AssessmentPortalArtifactGatewayResult.NotFound -> call.respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "assessment report finalization is unavailable"))
                is AssessmentPortalArtifactGatewayResult.Rejected -> call.respondReportGatewayFailure(complete)
            }
            is GeneratedAssessmentReportPackageResult.Conflict -> {
                // Failure is reported against the finalizationId as well as the report, then 409
                // is sent regardless of the gateway's answer.
                rendererGateway.failFinal(request.tenantId, request.assessmentId, request.reportId, preparation.finalizationId, "HOST_FINAL_RENDER_CONFLICT", key, requestContext, correlation)
                call.respond(io.ktor.http.HttpStatusCode.Conflict, ErrorResponse("FINAL_RENDER_CONFLICT", generated.message))
            }
            is GeneratedAssessmentReportPackageResult.PartialFailure -> {
                // Partial failure of the final package is answered with 503 after notifying the
                // gateway.
                rendererGateway.failFinal(request.tenantId, request.assessmentId, request.reportId, preparation.finalizationId, "HOST_FINAL_PARTIAL_FAILURE", key, requestContext, correlation)
                call.respond(io.ktor.http.HttpStatusCode.ServiceUnavailable, ErrorResponse("FINAL_REPORT_RENDER_PARTIAL_FAILURE", generated.message))
            }
        }
    }

    get("/{assessmentId}/{reportId}/preview.html") {
        // The tenant is read here for the artifact load; resolvePreview validates it again after
        // the caller check.
        val tenantId = call.requiredTenantId() ?: return@get
        val resolution = call.resolvePreview(rendererGateway, staffRealm) ?: return@get
        // valueOf throws IllegalArgumentException for a name that is not an enum constant;
        // resolvePreview has already restricted the kind strings to one fixed pair.
        val bytes = artifactService.loadGenerated(
            tenantId, resolution.assessmentId, resolution.reportId, resolution.attemptId,
            resolution.htmlArtifactId, AssessmentPortalArtifactKind.valueOf(resolution.htmlArtifactKind),
        )
        // A null load result becomes a 404 inside respondReportHtml.
        call.respondReportHtml(bytes)
    }

    get("/{assessmentId}/{reportId}/preview.pdf") {
        // Mirrors the HTML preview, loading the PDF artifact of the same resolution instead.
        val tenantId = call.requiredTenantId() ?: return@get
        val resolution = call.resolvePreview(rendererGateway, staffRealm) ?: return@get
        val bytes = artifactService.loadGenerated(
            tenantId, resolution.assessmentId, resolution.reportId, resolution.attemptId,
            resolution.pdfArtifactId, AssessmentPortalArtifactKind.valueOf(resolution.pdfArtifactKind),
        )
        // The PDF helper re-reads tenantId to build the download filename.
        call.respondReportPdf(bytes)
    }

    get("/{assessmentId}/released.html") {
        // Released routes take no reportId from the path; the gateway decides which report is
        // released.
        val tenantId = call.requiredTenantId() ?: return@get
        val resolution = call.resolveReleased(rendererGateway, staffRealm) ?: return@get
        // The context is derived again only for the snapshot fallback; if it is null, no fallback
        // render is tried.
        val requestContext = call.reportRendererRequestContext(staffRealm)
        // Parsed the same way as in the other handlers and passed only to the snapshot lookup.
        val correlationId = call.request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..200 }
        val generated = artifactService
            .loadGenerated(
                tenantId,
                resolution.assessmentId,
                resolution.reportId,
                resolution.attemptId,
                resolution.htmlArtifactId,
                AssessmentPortalArtifactKind.valueOf(resolution.htmlArtifactKind),
            )
        // Without a stored artifact, render the released input snapshot on the fly.
        val bytes = generated ?: requestContext
            ?.let { context -> rendererGateway.resolveReleasedInputSnapshot(tenantId, resolution.assessmentId, context, correlationId) }
            ?.let { snapshot -> runCatching { AssessmentMaturityReportRenderer().render(snapshot).htmlBytes }.getOrNull() }
        // runCatching turns any render exception into null, so a failed fallback yields 404 rather
        // than a server error.
        call.respondReportHtml(bytes)
    }

    get("/{assessmentId}/released.pdf") {
        // Same flow as released.html, using the PDF artifact and the PDF bytes of the fallback
        // render.
        val tenantId = call.requiredTenantId() ?: return@get
        val resolution = call.resolveReleased(rendererGateway, staffRealm) ?: return@get
        val requestContext = call.reportRendererRequestContext(staffRealm)
        val correlationId = call.request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..200 }
        val generated = artifactService
            .loadGenerated(
                tenantId,
                resolution.assessmentId,
                resolution.reportId,
                resolution.attemptId,
                resolution.pdfArtifactId,
                AssessmentPortalArtifactKind.valueOf(resolution.pdfArtifactKind),
            )
        // Without a stored artifact, render the released input snapshot on the fly.
        val bytes = generated ?: requestContext
            ?.let { context -> rendererGateway.resolveReleasedInputSnapshot(tenantId, resolution.assessmentId, context, correlationId) }
            ?.let { snapshot -> runCatching { AssessmentMaturityReportRenderer().render(snapshot).pdfBytes }.getOrNull() }
        // A missing artifact with no usable snapshot or a failed render arrives here as null and
        // becomes 404.
        call.respondReportPdf(bytes)
    }
}

/**
 * Returns null only after a 401 has been sent, or, in hosted mode with no caller authorization,
 * without sending anything.
 */
suspend fun ApplicationCall.reportRendererRequestContext(
    staffRealm: Boolean = false,
): AssessmentReportRendererRequestContext? {
    // The outcome depends on hosted mode: hosted requires both an authorization and a human
    // principal, non-hosted accepts whatever authorization exists, including null.
    val authorization = assessmentPortalCallerAuthorization()
    if (authorization == null && HostRuntime.hostedMode) return null
    if (!HostRuntime.hostedMode) return AssessmentReportRendererRequestContext(authorization, staffReleasedRoute = staffRealm)
    // requireNotNull cannot fail here because the line above already returned when authorization
    // was null in hosted mode. A principal with no human part falls to the 401 branch.
    return securityPrincipal()?.human?.let { AssessmentReportRendererRequestContext(requireNotNull(authorization), it, staffReleasedRoute = staffRealm) }
        ?: respond(io.ktor.http.HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "An authenticated caller is required"))
            .let { null }
}

/**
 * Returns the gateway's preview resolution only when it matches the requested path; on every other
 * outcome it responds and returns null.
 */
private suspend fun ApplicationCall.resolvePreview(
    gateway: AssessmentReportRendererGateway,
    staffReleasedRoute: Boolean = false,
): AssessmentReportArtifactResolutionDto? {
    val requestContext = reportRendererRequestContext(staffReleasedRoute) ?: return null
    val tenantId = requiredTenantId() ?: return null
    // Malformed path ids answer 404 rather than 400, with the same body as any unavailable report.
    val assessmentId = parameters["assessmentId"]?.takeIf { it.isIdentifier() } ?: return respondInvalidReportRoute().let { null }
    val reportId = parameters["reportId"]?.takeIf { it.isIdentifier() } ?: return respondInvalidReportRoute().let { null }
    // Same optional correlation parsing as the POST handlers.
    val correlation = request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..200 }
    // A Success is not trusted as-is: the echoed ids, stage and both artifact kinds must match,
    // otherwise the caller gets 502.
    return when (val result = gateway.resolvePreview(tenantId, assessmentId, reportId, requestContext, correlation)) {
        is AssessmentPortalArtifactGatewayResult.Success -> result.value.takeIf {
            it.assessmentId == assessmentId && it.reportId == reportId && it.stage == "PREVIEW" &&
                it.htmlArtifactKind == "GENERATED_REPORT_HTML" && it.pdfArtifactKind == "GENERATED_REPORT_PDF"
        } ?: respondInvalidReportResolution().let { null }
        // Each branch responds before yielding null, so the route only has to return.
        AssessmentPortalArtifactGatewayResult.NotFound -> { respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "report preview is unavailable")); null }
        is AssessmentPortalArtifactGatewayResult.Rejected -> { respondReportGatewayFailure(result); null }
    }
}

/**
 * Like resolvePreview but keyed by assessment only, and it requires stage RELEASED.
 */
private suspend fun ApplicationCall.resolveReleased(
    gateway: AssessmentReportRendererGateway,
    staffReleasedRoute: Boolean = false,
): AssessmentReportArtifactResolutionDto? {
    val requestContext = reportRendererRequestContext(staffReleasedRoute) ?: return null
    val tenantId = requiredTenantId() ?: return null
    val assessmentId = parameters["assessmentId"]?.takeIf { it.isIdentifier() } ?: return respondInvalidReportRoute().let { null }
    val correlation = request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..200 }
    return when (val result = gateway.resolveReleased(tenantId, assessmentId, requestContext, correlation)) {
        is AssessmentPortalArtifactGatewayResult.Success -> result.value.takeIf {
            // Either artifact-kind pair is accepted for a released report, final or ordinary
            // generated.
            it.assessmentId == assessmentId && it.stage == "RELEASED" && it.hasSupportedReleasedArtifactKinds()
        } ?: respondInvalidReportResolution().let { null }
        AssessmentPortalArtifactGatewayResult.NotFound -> { respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "released report is unavailable")); null }
        is AssessmentPortalArtifactGatewayResult.Rejected -> { respondReportGatewayFailure(result); null }
    }
}

/**
 * HTML is served inline with a sandboxing Content-Security-Policy, so the browser blocks scripts,
 * forms, framing and every resource load except inline styles.
 */
private suspend fun ApplicationCall.respondReportHtml(bytes: ByteArray?) {
    if (bytes == null) return respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "report is unavailable"))
    response.header(HttpHeaders.CacheControl, "private, no-store")
    response.header("X-Content-Type-Options", "nosniff")
    response.header("Content-Security-Policy", "sandbox; default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'")
    response.header(HttpHeaders.ContentDisposition, "inline; filename=\"ai-maturity-governance-assessment.html\"")
    respondBytes(bytes, ContentType.parse("text/html; charset=utf-8"))
}

/**
 * The PDF is sent as an attachment whose filename includes the tenant.
 */
private suspend fun ApplicationCall.respondReportPdf(bytes: ByteArray?) {
    if (bytes == null) return respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "report is unavailable"))
    // Tenant was validated before the artifact load, so this repeat lookup finds the same value.
    val tenantId = requiredTenantId() ?: return
    response.header(HttpHeaders.CacheControl, "private, no-store")
    response.header("X-Content-Type-Options", "nosniff")
    // isIdentifier admits any Unicode letter, so non-ASCII is replaced here; "café.eu" becomes
    // "caf_.eu".
    val safeTenant = tenantId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"ai-maturity-governance-assessment-$safeTenant.pdf\"")
    respondBytes(bytes, ContentType.Application.Pdf)
}

/**
 * Reads tenantId from the query string; a missing or malformed value gets 400 and null.
 */
private suspend fun ApplicationCall.requiredTenantId(): String? {
    val tenantId = request.queryParameters["tenantId"]?.takeIf { it.isIdentifier() }
    return tenantId ?: respond(io.ktor.http.HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId query parameter is required")).let { null }
}

private suspend fun ApplicationCall.respondInvalidReportRoute() {
    respond(io.ktor.http.HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "report is unavailable"))
}

/**
 * Used when the gateway's Success payload does not match the request, so the failure is reported
 * as an upstream fault.
 */
private suspend fun ApplicationCall.respondInvalidReportResolution() {
    respond(io.ktor.http.HttpStatusCode.BadGateway, ErrorResponse("REPORT_GATEWAY_FAILURE", "report service is unavailable"))
}

private suspend fun ApplicationCall.respondReportGatewayFailure(failure: AssessmentPortalArtifactGatewayResult.Rejected) {
    // The gateway's status is passed through when it is in 100..599; any other value, such as 42
    // or 700, becomes 503. The body is the same for every status.
    respond(HttpStatusCode.fromValue(failure.status.takeIf { it in 100..599 } ?: 503), ErrorResponse("REPORT_GATEWAY_FAILURE", "report service is unavailable"))
}

/**
 * All three body ids must pass isIdentifier; one malformed id rejects the whole request.
 */
private fun RenderAssessmentReportRequest.valid(): Boolean =
    tenantId.isIdentifier() && assessmentId.isIdentifier() && reviewId.isIdentifier()

private fun FinalizeAssessmentReportRequest.valid(): Boolean =
    tenantId.isIdentifier() && assessmentId.isIdentifier() && reportId.isIdentifier()

/**
 * Only these two exact pairs pass; a final HTML kind paired with a non-final PDF kind fails.
 */
private fun AssessmentReportArtifactResolutionDto.hasSupportedReleasedArtifactKinds(): Boolean =
    (htmlArtifactKind == "GENERATED_FINAL_REPORT_HTML" && pdfArtifactKind == "GENERATED_FINAL_REPORT_PDF") ||
        (htmlArtifactKind == "GENERATED_REPORT_HTML" && pdfArtifactKind == "GENERATED_REPORT_PDF")

/**
 * Length 1 to 255, first character a letter or digit, the rest letters, digits, '-', '_' or '.'.
 * "a.b_c-1" passes; "-abc", "" and "a/b" fail. isLetterOrDigit counts non-ASCII letters too.
 */
private fun String.isIdentifier(): Boolean =
    length in 1..255 && first().isLetterOrDigit() && all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
