/*
 * Serializable readiness states, running from missing credentials through permission and
 * account-link problems to READY.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class MetaScopeReadiness {
    NO_CREDENTIALS,
    NOT_AUTHENTICATED,
    INSUFFICIENT_PERMISSION,
    PAGE_ADMIN_REQUIRED,
    INSTAGRAM_ACCOUNT_NOT_LINKED,
    TOKEN_EXPIRED,
    READY
}
