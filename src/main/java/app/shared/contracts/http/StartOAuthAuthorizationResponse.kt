/*
 * Describes one authorization attempt: URL, state value, redirect URI and an expiresAt Instant,
 * with every field required.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class StartOAuthAuthorizationResponse(
    val attemptId: String,
    val connectionId: String,
    val authorizationUrl: String,
    val state: String,
    val redirectUri: String,
    val expiresAt: Instant,
)
