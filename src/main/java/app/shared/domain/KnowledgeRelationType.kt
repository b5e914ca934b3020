/*
 * Serializable kinds of link between two knowledge notes.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class KnowledgeRelationType { SUPERSEDED_BY, RELATED_LESSON, SUPPORTS, CONTRADICTS, DERIVED_FROM, DEPENDS_ON }
