/*
 * Names a trigger message and idempotency key; assignedAgentId is optional and defaults to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StartAgentResponseRequest(
    val triggerMessageId: String,
    val idempotencyKey: String,
    val assignedAgentId: String? = null,
)
