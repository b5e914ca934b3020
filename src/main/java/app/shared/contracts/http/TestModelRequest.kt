/*
 * Requires an idempotency key; prompt may be omitted and decodes as null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class TestModelRequest(
    val idempotencyKey: String,
    val prompt: String? = null,
)
