/*
 * Identifies the tenant and connection for an authorization attempt; scopes default to an empty
 * list.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StartOAuthAuthorizationRequest(
    val tenantId: String,
    val connectionId: String,
    val idempotencyKey: String,
    val scopes: List<String> = emptyList(),
)
