/*
 * OAuth completion body that, unlike CompleteOAuthAuthorizationRequest, carries the tenant id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CompleteOAuthRequest(
    val tenantId: String,
    val attemptId: String,
    val state: String,
    val code: String,
)
