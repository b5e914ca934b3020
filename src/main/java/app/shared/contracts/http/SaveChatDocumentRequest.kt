package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A null [body] keeps the joined text of the selected messages. */
@Serializable
data class SaveChatDocumentRequest(
    val messageIds: List<String>,
    val idempotencyKey: String,
    val title: String? = null,
    val format: ChatDocumentFormat = ChatDocumentFormat.MARKDOWN,
    val body: String? = null,
)
