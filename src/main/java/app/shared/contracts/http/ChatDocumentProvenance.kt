package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Where a document's text came from; [userEdited] says the saved body differs from the sources. */
@Serializable
data class ChatDocumentProvenance(
    val conversationId: String,
    val conversationTitle: String,
    val sources: List<ChatDocumentSource>,
    val userEdited: Boolean = false,
)
