/*
 * Names the trigger message and idempotency key; unlike the agent variant, it carries no agent id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StartQuickChatResponseRequest(
    val triggerMessageId: String,
    val idempotencyKey: String,
)
