/*
 * Serializable preview of a chat document: title, format, body and provenance, with no id or hash.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ChatDocumentPreviewDto(
    val title: String,
    val format: ChatDocumentFormat,
    val body: String,
    val provenance: ChatDocumentProvenance,
)
