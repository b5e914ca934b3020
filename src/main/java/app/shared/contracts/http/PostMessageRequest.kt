/*
 * Request to post a body to a conversation with an idempotency key; mentions, attachments and
 * assigned agent may be omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class PostMessageRequest(
    val conversationId: String,
    val body: String,
    val idempotencyKey: String,
    val mentions: List<String> = emptyList(),
    val assignedAgentId: String? = null,
    val attachmentIds: List<String> = emptyList(),
)
