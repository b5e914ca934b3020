/*
 * Serializable request to clear an application model default, keyed for idempotency.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ClearApplicationModelDefaultRequest(val idempotencyKey: String)
