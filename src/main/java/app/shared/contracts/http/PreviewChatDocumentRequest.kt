/*
 * Request to preview a chat document built from listed message ids; format defaults to MARKDOWN.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class PreviewChatDocumentRequest(
    val messageIds: List<String>,
    val title: String? = null,
    val format: ChatDocumentFormat = ChatDocumentFormat.MARKDOWN,
)
