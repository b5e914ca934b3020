/*
 * Carries the serializable result of starting an OAuth attempt: state, authorization URL, mode,
 * requested scopes and expiry.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming a property changes the wire format.
 */
@Serializable
data class CalderXeroOAuthStartResponseDto(
    val attemptId: String,
    val state: String,
    val authorizationUrl: String,
    val connectionMode: String,
    val liveOAuthConfigured: Boolean,
    val requestedScopes: List<String>,
    val expiresAt: String
)
