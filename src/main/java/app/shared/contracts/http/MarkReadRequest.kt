package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Marks a conversation read, up to messageId when given, otherwise up to its latest message. */
@Serializable
data class MarkReadRequest(
    val conversationId: String,
    val messageId: String? = null,
)
