package app.host.account

import app.host.security.isCustomerNativeAuthPath
import app.host.social.isPublicEzraSocialOAuthCallbackPath
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.intercept
import java.net.URI
import java.net.URISyntaxException

/**
 * Rejects `/api/` requests that have no signed-in account, except bootstrap paths
 * and public social OAuth callbacks.
 */
fun Routing.requireApplicationAccount(coordinator: AccountAuthCoordinator) {
    intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
        // The query string is cut off first so only the path is decoded and checked; "?" inside it
        // would otherwise become part of the path.
        val uri = call.request.local.uri.substringBefore("?")
        val normalized = try {
            // Normalize the raw path without decoding it, so encoded slashes stay inside their
            // segment just as routing sees them.
            URI(uri).normalize()
        } catch (_: URISyntaxException) {
            // A path that cannot be parsed is refused before any account check, so it never
            // reaches routing.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "Invalid application request path"))
            finish()
            return@intercept
        }
        val path = normalized.rawPath
        val method = call.request.local.method
        val oauthCallback =
            method == HttpMethod.Get &&
                isPublicEzraSocialOAuthCallbackPath(path)

        // Paths outside /api/ pass untouched, and the OAuth callback exemption holds only for GET.
        // The /api/ test uses the decoded path, as routing decodes each segment.
        if (normalized.path.startsWith("/api/") && !isAccountBootstrapPath(path) && !oauthCallback) {
            val status = coordinator.applicationStatus()
            if (status !is AccountAuthStatus.SignedIn) {
                // A signed-out status caused by unavailable secure storage answers 503 rather than
                // 401, since signing in cannot help.
                val secure = status is AccountAuthStatus.SignedOut && status.reasonCode == "SECURE_STORAGE_UNAVAILABLE"
                call.respond(
                    if (secure) HttpStatusCode.ServiceUnavailable else HttpStatusCode.Unauthorized,
                    if (secure) ErrorResponse("SECURE_STORAGE_UNAVAILABLE", "Secure credential storage is unavailable. Application access remains blocked.")
                    else ErrorResponse("ACCOUNT_REQUIRED", "Sign in or create a Colter account to use the application"),
                )
                // finish() stops the pipeline so no route handler runs after the rejection is
                // sent.
                finish()
            }
        }
    }
}

/**
 * Exact matches come from the set; the two prefix rules open whole subtrees.
 */
fun isAccountBootstrapPath(path: String): Boolean =
    path in setOf(
        "/api/health",
        "/api/ready",
        "/api/auth/config",
        "/api/portal/auth/config",
        "/api/portal/email-verification/confirm",
        "/api/portal/email-verification/resend",
        "/api/ui-preferences",
        "/api/respondent/assessment/open",
        "/api/respondent/assessment/responses",
        "/api/respondent/assessment/complete",
    ) ||
        isNativeCustomerRegistrationPath(path) ||
        isCustomerNativeAuthPath(path) ||
        path.startsWith("/api/account/auth/") ||
        path.startsWith("/api/hq/staff/")
