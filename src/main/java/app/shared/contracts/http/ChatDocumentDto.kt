package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * One saved revision. The first revision is its own root and links to nothing; each later one
 * names its predecessor and that predecessor's content hash.
 */
@Serializable
data class ChatDocumentDto(
    val id: String,
    val title: String,
    val format: ChatDocumentFormat,
    val body: String,
    val contentHash: String,
    val provenance: ChatDocumentProvenance,
    val createdAt: Instant,
    val sourceConversationPresent: Boolean = true,
    val rootDocumentId: String = id,
    val revisionNumber: Int = 1,
    val previousRevisionId: String? = null,
    val previousRevisionContentHash: String? = null,
    val latestRevisionId: String? = null,
)
