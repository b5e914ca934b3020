package app.host.hq

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.response.respond
import java.sql.SQLException

/**
 * Returns the access context, or null after a response has already been sent; callers must stop
 * handling the call on null.
 */
internal suspend fun ApplicationCall.requireHqAccess(authorizer: HqAccessAuthorizer): HqAccessContext? {
    // An unauthenticated call gets 401 before any tenant lookup is attempted.
    val principal = securityPrincipal() ?: run {
        response.status(HttpStatusCode.Unauthorized)
        respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        return null
    }
    return when (val resolution = authorizer.resolve(principal.human)) {
        is HqAccessResolution.Authorised -> try {
            // The Authorization header is copied as-is, with no bearer check.
            val authorization = request.headers[HttpHeaders.Authorization]
            // Only a non-empty bearer token is passed on as staff authorization.
            val staffAuthorization = request.headers["X-Colter-Staff-Authorization"]
                ?.trim()
                ?.takeIf { it.startsWith("Bearer ") && it.removePrefix("Bearer ").isNotBlank() }
            // Access is returned only once it has been recorded, so a failing audit write denies
            // access rather than letting it through unaudited.
            resolution.context
                .copy(callerAuthorization = authorization, staffCallerAuthorization = staffAuthorization)
                .also { authorizer.recordAccess(it, request.path()) }
        } catch (_: SQLException) {
            application.environment.log.warn("Founder HQ security audit store is unavailable")
            response.status(HttpStatusCode.ServiceUnavailable)
            respond(ErrorResponse("SECURITY_AUDIT_UNAVAILABLE", "Founder HQ access could not be audited"))
            null
        }
        HqAccessResolution.Denied -> {
            response.status(HttpStatusCode.Forbidden)
            respond(ErrorResponse("TENANT_REQUIRED", "principal is not a member of the Founder HQ tenant"))
            null
        }
        HqAccessResolution.Unavailable -> {
            application.environment.log.warn("Founder HQ membership store is unavailable")
            response.status(HttpStatusCode.ServiceUnavailable)
            respond(ErrorResponse("TENANT_MEMBERSHIP_UNAVAILABLE", "Founder HQ membership cannot be verified"))
            null
        }
    }
}
