package app.host.account

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import java.util.UUID

/** A hosted portal caller: the validated principal, its own Authorization header, and a correlation id. */
data class HostedAccountCaller(
    val principal: AuthenticatedHuman,
    val callerAuthorization: String,
    val correlationId: String,
)

/** Hosted runtimes, and callers that arrive with their own validated bearer, act with the caller's credential. */
fun ApplicationCall.usesHostedAccountBearer(coordinator: AccountAuthCoordinator): Boolean =
    coordinator.hostedMode() ||
        (securityPrincipal() != null && request.headers[HttpHeaders.Authorization]?.startsWith("Bearer ", ignoreCase = true) == true)

/**
 * The hosted caller of this request: its authenticated principal and own bearer. Answers 401 and
 * returns null when either is missing.
 */
suspend fun ApplicationCall.resolveHostedAccountCaller(): HostedAccountCaller? {
    /**
     * Both the principal and the header must be present. Either one alone is answered 401.
     */
    val human = securityPrincipal()?.human
    /**
     * The length must be over 7 so that a token follows the seven-character "Bearer " prefix. The
     * header is kept whole, prefix included.
     */
    val authorization = request.headers[HttpHeaders.Authorization]?.trim()
        ?.takeIf { it.length > 7 && it.startsWith("Bearer ", ignoreCase = true) }
    /**
     * The 401 is already sent when null is returned, so callers only need to stop.
     */
    if (human == null || authorization == null) {
        respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHENTICATED", "An authenticated customer session is required"))
        return null
    }
    /**
     * A missing or malformed correlation id is replaced rather than rejected, for example with
     * "portal-" plus a random UUID.
     */
    val correlationId = request.headers["X-Correlation-Id"]?.trim()?.takeIf { SAFE_CORRELATION_ID.matches(it) }
        ?: "portal-${UUID.randomUUID()}"
    return HostedAccountCaller(principal = human, callerAuthorization = authorization, correlationId = correlationId)
}

/**
 * 8 to 128 characters of letters, digits, dots, underscores, colons or hyphens.
 */
private val SAFE_CORRELATION_ID = Regex("[A-Za-z0-9._:-]{8,128}")
