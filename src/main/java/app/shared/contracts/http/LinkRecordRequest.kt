/*
 * Request linking a record to a referencing entity by kind and id, with a relationship type and an
 * optional reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class LinkRecordRequest(
    val recordId: String,
    val referencingEntityType: MentalThinkingEntityKindDto,
    val referencingEntityId: String,
    val relationshipType: RelationshipTypeDto,
    val relevanceReason: String? = null,
)
