package app.host.account

import app.host.artifact.AssessmentPortalArtifactService
import app.host.artifact.AssessmentReportRendererGateway
import app.host.artifact.GeneratedAssessmentReportArtifactService
import app.host.artifact.SorenServiceDeliverableArtifactService
import app.host.artifact.assessmentPortalArtifactRoutes
import app.host.artifact.assessmentReportRoutes
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing

// Helpers for resolving the executive portal reply and for rejecting caller-supplied
// tenant and actor headers on the executive workspace account routes.

// A reply marked "[dev-local]" is replaced by the fallback when the fallback yields one.
private fun resolveExecutivePortalContext(fallback: () -> String?, rawReply: String): String =
    if (rawReply.startsWith("[dev-local]")) fallback() ?: rawReply else rawReply

/**
 * Each route group is mounted only when its services are passed; with all arguments null, nothing
 * is registered.
 */
fun Routing.accountAuthRoutes(
    portalArtifactService: AssessmentPortalArtifactService? = null,
    reportRendererGateway: AssessmentReportRendererGateway? = null,
    generatedReportArtifactService: GeneratedAssessmentReportArtifactService? = null,
    sorenDeliverableService: SorenServiceDeliverableArtifactService? = null,
) {
    if (portalArtifactService != null) {
        assessmentPortalArtifactRoutes(portalArtifactService, sorenDeliverableService)
    }
    // Report routes need both the renderer and the artifact service; either one alone mounts
    // nothing.
    if (reportRendererGateway != null && generatedReportArtifactService != null) {
        assessmentReportRoutes(reportRendererGateway, generatedReportArtifactService)
    }
}

// Responds 403 and returns true when a tenant header names another tenant or any
// caller-supplied actor identity is present.
internal suspend fun ApplicationCall.rejectSpoofedJunoPortalHeaders(tenantId: String): Boolean {
    // A blank tenant header, or one equal to tenantId after trimming, is let through; only a
    // differing value is rejected.
    val spoofedTenant = sequenceOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != tenantId }
    // Tenant mismatch is checked first, so a request spoofing both gets SPOOFED_TENANT_DENIED.
    if (spoofedTenant != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant header is never trusted"))
        // The 403 has already been sent; callers must stop handling the call when this returns
        // true.
        return true
    }
    // Any non-blank actor value is rejected, even one matching the real actor, including the
    // actorId query parameter.
    val spoofedActor = sequenceOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.queryParameters["actorId"],
    ).firstOrNull { !it.isNullOrBlank() }
    if (spoofedActor != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_ACTOR_DENIED", "Caller-supplied actor identity is never trusted"))
        return true
    }
    return false
}

/**
 * Same checks as the Juno variant, but X-Principal-Id and X-Forwarded-User also count as
 * caller-supplied actor identity.
 */
internal suspend fun ApplicationCall.rejectSpoofedOrionPortalHeaders(tenantId: String): Boolean {
    val spoofedTenant = sequenceOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != tenantId }
    if (spoofedTenant != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant header is never trusted"))
        return true
    }
    val spoofedActor = sequenceOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.headers["X-Principal-Id"],
        request.headers["X-Forwarded-User"],
        request.queryParameters["actorId"],
    ).firstOrNull { !it.isNullOrBlank() }
    if (spoofedActor != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_ACTOR_DENIED", "Caller-supplied actor identity is never trusted"))
        return true
    }
    return false
}
