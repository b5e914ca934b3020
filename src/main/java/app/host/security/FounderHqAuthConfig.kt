package app.host.security

import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import kotlinx.serialization.Serializable

/**
 * What the founder HQ browser needs to sign in: authority, public client id, API scope and
 * redirect, from `COLTER_FOUNDER_HQ_CLIENT_ID`, `COLTER_FOUNDER_HQ_API_SCOPE`,
 * `COLTER_FOUNDER_HQ_REDIRECT_URI` and the Entra authority (`COLTER_ENTRA_AUTHORITY` or tenant).
 */
@Serializable
data class FounderHqAuthConfig(
    val authority: String,
    val clientId: String,
    val apiScope: String,
    val redirectUri: String,
) {
    @Serializable
    data class ConfigResponse(
        val configured: Boolean,
        /** False when the browser could sign in but this host cannot validate the tokens it sends. */
        val apiValidationAvailable: Boolean,
        val config: FounderHqAuthConfig? = null,
    )

    companion object {
        /**
         * All four settings are required; any one missing makes the whole config null, which the
         * route reports as configured = false.
         */
        fun fromEnv(env: Map<String, String> = System.getenv()): FounderHqAuthConfig? {
            fun value(name: String) = env[name]?.trim()?.takeIf { it.isNotEmpty() }
            val clientId = value("COLTER_FOUNDER_HQ_CLIENT_ID") ?: return null
            // An explicit authority wins over one built from the tenant id, and it is used as
            // given.
            val authority = value("COLTER_ENTRA_AUTHORITY")
                ?: value("COLTER_ENTRA_TENANT_ID")?.let { "https://login.microsoftonline.com/$it/v2.0" } ?: return null
            // The `return null` inside these arguments returns from fromEnv, not just from the
            // constructor call.
            return FounderHqAuthConfig(
                authority = authority,
                clientId = clientId,
                apiScope = value("COLTER_FOUNDER_HQ_API_SCOPE") ?: return null,
                redirectUri = value("COLTER_FOUNDER_HQ_REDIRECT_URI") ?: return null,
            )
        }
    }
}

/** Public `GET /api/auth/config`: the founder HQ browser sign-in settings, or `configured = false`. */
fun Routing.founderHqAuthRoutes(config: FounderHqAuthConfig?, apiValidationUnavailable: Boolean = false) {
    get("/api/auth/config") {
        // API validation is reported available only when sign-in is configured and the host did
        // not flag validation as unavailable.
        call.respond(
            FounderHqAuthConfig.ConfigResponse(
                configured = config != null,
                apiValidationAvailable = config != null && !apiValidationUnavailable,
                config = config,
            ),
        )
    }
}
