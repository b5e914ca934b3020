/*
 * Provider refresh request carrying only an idempotency key.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RefreshProviderRequest(val idempotencyKey: String)
