package app.host.security

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond

/**
 * Validates the call's `Authorization: Bearer` token with [idp] and attaches the principal to the
 * call. Returns null when the header is missing or the token is refused; with [respondOnFailure]
 * the 401 is sent here, otherwise the caller decides what to answer.
 */
suspend fun ApplicationCall.authenticateCall(idp: AuthIdentityProvider, respondOnFailure: Boolean = true): SecurityPrincipal? {
    val header = request.headers[HttpHeaders.Authorization]?.trim()
    // The header needs "Bearer " in any case plus at least one more character. "Bearer    " trims
    // to empty and is refused on the next line.
    val token = header?.takeIf { it.length > 7 && it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
    val human = token?.takeIf { it.isNotEmpty() }?.let { idp.validate(it) }
    if (human == null) {
        if (respondOnFailure) respondAuthenticationFailure()
        return null
    }
    // The principal is attached to the call only when validation succeeds.
    return SecurityPrincipal(human).also { attributes.put(securityPrincipalKey, it) }
}

/** The one answer to a missing or refused credential; it never says which check failed. */
suspend fun ApplicationCall.respondAuthenticationFailure() {
    // Names the Bearer scheme alongside the 401.
    response.header(HttpHeaders.WWWAuthenticate, "Bearer")
    respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "missing or invalid bearer token"))
}
