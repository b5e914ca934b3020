package app.host.security

import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import kotlinx.serialization.Serializable
import java.net.URI

/**
 * What the customer portal's browser needs to sign in (authority, public client id, API scope,
 * redirect) and which origins may send it writes. Read from `COLTER_CUSTOMER_PORTAL_*`; the
 * authority and client may fall back to the shared `COLTER_ENTRA_*` registration, which
 * [hasDedicatedPortalEnv] reports.
 */
@Serializable
data class CustomerPortalAuthConfig(
    val authority: String,
    val clientId: String,
    val apiScope: String,
    val redirectUri: String,
    val allowedOrigins: List<String>,
    val nativeRegistrationEnabled: Boolean = false,
) {
    @Serializable
    data class ConfigResponse(val configured: Boolean, val config: CustomerPortalAuthConfig? = null)

    companion object {
        fun fromEnv(env: Map<String, String> = System.getenv()): CustomerPortalAuthConfig? {
            // A variable that is blank or only whitespace counts as unset.
            fun value(name: String) = env[name]?.trim()?.takeIf { it.isNotEmpty() }
            val clientId = value("COLTER_CUSTOMER_PORTAL_CLIENT_ID") ?: value("COLTER_ENTRA_CLIENT_ID") ?: return null
            val authority = value("COLTER_CUSTOMER_PORTAL_AUTHORITY") ?: value("COLTER_ENTRA_AUTHORITY")
                ?: value("COLTER_ENTRA_TENANT_ID")?.let { "https://login.microsoftonline.com/$it/v2.0" } ?: return null
            // The API scope has no fallback; without it the portal is unconfigured.
            val apiScope = value("COLTER_CUSTOMER_PORTAL_API_SCOPE") ?: return null
            // Origins are split on commas and lose any trailing slash, so they compare equal to an
            // Origin header.
            val origins = value("COLTER_CUSTOMER_PORTAL_ORIGINS")?.split(',')?.map { it.trim().trimEnd('/') }
                ?.filter { it.isNotEmpty() }.orEmpty()
            // Without an explicit redirect, the first origin plus "/portal" is used. With neither,
            // the portal is unconfigured.
            val redirectUri = value("COLTER_CUSTOMER_PORTAL_REDIRECT_URI") ?: origins.firstOrNull()?.let { "$it/portal" } ?: return null
            return CustomerPortalAuthConfig(
                authority = authority,
                clientId = clientId,
                apiScope = apiScope,
                redirectUri = redirectUri,
                allowedOrigins = origins,
                nativeRegistrationEnabled = value("COLTER_CUSTOMER_PORTAL_NATIVE_REGISTRATION").equals("true", ignoreCase = true),
            )
        }

        /** True when the portal has its own client registration rather than the shared one. */
        fun hasDedicatedPortalEnv(env: Map<String, String> = System.getenv()): Boolean =
            !env["COLTER_CUSTOMER_PORTAL_CLIENT_ID"].isNullOrBlank() && !env["COLTER_CUSTOMER_PORTAL_AUTHORITY"].isNullOrBlank()
    }
}

/** Public `GET /api/portal/auth/config`: the browser sign-in settings, or `configured = false`. */
fun Routing.customerPortalAuthRoutes(config: CustomerPortalAuthConfig?) {
    get("/api/portal/auth/config") {
        call.respond(CustomerPortalAuthConfig.ConfigResponse(configured = config != null, config = config))
    }
}

/** Public customer sign-in and password-reset posts, answered before any bearer is required. */
fun isCustomerNativeAuthPath(path: String): Boolean = path in setOf(
    "/api/portal/auth/sign-in",
    "/api/portal/auth/password-reset",
    "/api/portal/auth/password-reset/confirm",
)

/**
 * True when the call's `Origin` (or, without one, its `Referer`) is an allowed customer portal
 * origin. With no portal configured no origin is allowed.
 */
fun hasCustomerPortalOrigin(call: ApplicationCall): Boolean {
    // The environment is read on every call.
    val allowed = CustomerPortalAuthConfig.fromEnv()?.allowedOrigins.orEmpty()
    val origin = call.request.headers[HttpHeaders.Origin]
        ?: call.request.headers[HttpHeaders.Referrer]?.let { referer ->
            runCatching { URI(referer).let { u -> "${u.scheme}://${u.authority}" } }.getOrNull()
        }
        ?: return false
    // The comparison ignores case and a trailing slash on the header value.
    return origin.trimEnd('/').lowercase() in allowed.map { it.lowercase() }
}

/**
 * The browser and API halves of the hosted portal must describe the same registration: the API
 * accepts tokens only from the browser client, for the scope the browser requests, sent from https
 * origins.
 */
fun validateCustomerPortalIdentityConfiguration(api: EntraIdConfig, browser: CustomerPortalAuthConfig) {
    if (api.requiredAuthorizedParty != browser.clientId) {
        throw HostedIdentityConfigurationException(
            code = "CUSTOMER_PORTAL_CLIENT_MISMATCH",
            message = "Hosted customer portal API does not accept tokens from the configured browser client",
        )
    }
    val scope = api.requiredScope.orEmpty()
    // A browser scope "X/read" satisfies a required scope "read", as does "read" itself.
    if (browser.apiScope != scope && !browser.apiScope.endsWith("/$scope")) {
        throw HostedIdentityConfigurationException(
            code = "CUSTOMER_PORTAL_SCOPE_MISMATCH",
            message = "Hosted customer portal browser requests a scope the API does not require",
        )
    }
    // The check fails when no origins are listed or any of them is not https.
    if (browser.allowedOrigins.isEmpty() || browser.allowedOrigins.any { !it.startsWith("https://") }) {
        throw HostedIdentityConfigurationException(
            code = "CUSTOMER_PORTAL_ORIGIN_NOT_CONFIGURED",
            message = "Hosted customer portal requires explicit https origins",
        )
    }
}
