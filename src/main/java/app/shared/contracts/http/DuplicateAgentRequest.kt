/*
 * Agent duplication request; only name is required, the other two fields having defaults.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DuplicateAgentRequest(
    val name: String,
    val idempotencyKey: String = "",
    val expectedRevision: Long? = null,
)
