package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

// Rejects caller-supplied tenant and actor headers before a request is served.
// Returns true when a 403 response has already been sent.
private suspend fun ApplicationCall.rejectSpoofedRhysPortalHeaders(tenantId: String): Boolean {
    // Blank tenant headers, or ones whose trimmed value equals tenantId, pass; only a differing
    // value is refused.
    val tenantHeader = listOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != tenantId }
    // When both are spoofed, only the tenant error is sent.
    if (tenantHeader != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant header is never trusted"))
        return true
    }
    // Any non-blank actor value is refused, even a matching one, and the actorId query parameter
    // counts too.
    val actorHeader = listOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.queryParameters["actorId"],
    ).firstNotNullOfOrNull { value -> value?.takeIf { it.isNotBlank() } }
    if (actorHeader != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_ACTOR_DENIED", "Caller-supplied actor identity is never trusted"))
        return true
    }
    return false
}
