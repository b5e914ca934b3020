package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [connectionId] must match the route; a reused [idempotencyKey] with another body is a conflict. */
@Serializable
data class DeleteConnectionRequest(
    val tenantId: String,
    val connectionId: String,
    val idempotencyKey: String,
)
