/*
 * Relationship from one entity, given by kind and id, to another, with a relationship type and an
 * active flag.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeGraphEdgeDto(
    val id: String,
    val fromKind: MentalThinkingEntityKindDto,
    val fromId: String,
    val toKind: MentalThinkingEntityKindDto,
    val toId: String,
    val relationshipType: RelationshipTypeDto,
    val active: Boolean,
)
