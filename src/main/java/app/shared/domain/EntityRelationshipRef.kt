/*
 * Serializable directed, typed relationship from one entity id to another, with an optional
 * evidence reference and a confidence that defaults to 1.0.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class EntityRelationshipRef(
    val fromEntityId: String,
    val toEntityId: String,
    val relationshipType: Type,
    val evidenceReference: String? = null,
    val confidence: Double = 1.0,
) {
    @Serializable
    enum class Type { DEPENDS_ON, CONTAINS, IMPLEMENTS, OWNED_BY, DEPLOYED_TO, DUPLICATES, RELATED_TO }
}
