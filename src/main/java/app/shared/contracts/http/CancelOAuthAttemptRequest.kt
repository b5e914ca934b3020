/*
 * Serializable body naming the tenant and the OAuth attempt to cancel.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CancelOAuthAttemptRequest(
    val tenantId: String,
    val attemptId: String,
)
