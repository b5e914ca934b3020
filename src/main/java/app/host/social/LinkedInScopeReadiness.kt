/*
 * Serializable readiness states for a LinkedIn connection, from missing scopes to READY.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class LinkedInScopeReadiness {
    NO_SCOPES,
    INSUFFICIENT_SCOPE,
    NOT_AUTHENTICATED,
    TOKEN_EXPIRED,
    ORG_ADMIN_REQUIRED,
    READY,
}
