/*
 * Provider removal request; expectedRevision is optional and defaults to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RemoveProviderRequest(
    val idempotencyKey: String,
    val expectedRevision: Long? = null,
)
