/*
 * Serializable list-view summary of one document revision, carrying its root document id and
 * revision number but no body.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ChatDocumentSummaryDto(
    val id: String,
    val title: String,
    val format: ChatDocumentFormat,
    val rootDocumentId: String,
    val revisionNumber: Int,
    val createdAt: Instant,
)
