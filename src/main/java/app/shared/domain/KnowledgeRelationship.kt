/*
 * Serializable directed link from one note to another, with its type, creation time and author.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeRelationship(
    val relationshipId: String,
    val fromNote: String,
    val toNote: String,
    val relationshipType: KnowledgeRelationType,
    val createdAt: Instant,
    val createdBy: String,
) {
    /**
     * Read-only aliases exposing the fields under Id-suffixed names; not serialised.
     */
    val fromNoteId: String get() = fromNote
    val toNoteId: String get() = toNote
    val relationType: KnowledgeRelationType get() = relationshipType
}
