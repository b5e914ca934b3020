package app.host.account

import app.host.HostRuntime
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

/**
 * The authenticated caller's own bearer, to be forwarded to the control plane for portal artifact
 * calls. In hosted mode a call without an authenticated principal and bearer is answered 401 here
 * and null is returned; on the desktop null means "use the signed-in account" and nothing is sent.
 */
suspend fun ApplicationCall.assessmentPortalCallerAuthorization(): String? {
    // The length must be over 7 so that a token follows the seven-character "Bearer " prefix.
    val bearer = request.headers[HttpHeaders.Authorization]?.trim()
        ?.takeIf { it.length > 7 && it.startsWith("Bearer ", ignoreCase = true) }
    // A bearer is used only when this call also has a security principal.
    if (bearer != null && securityPrincipal() != null) return bearer
    // Outside hosted mode, a missing bearer is not an error and no response is sent here.
    if (HostRuntime.hostedMode) {
        respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "An authenticated customer session is required"))
    }
    return null
}

/** The same authorization for callers that pass the call explicitly. */
@JvmName("assessmentPortalCallerAuthorizationOf")
suspend fun assessmentPortalCallerAuthorization(call: ApplicationCall): String? = call.assessmentPortalCallerAuthorization()
