/*
 * Stored link from a record to a referencing entity, with relationship type, optional reason,
 * creator and creation instant. When absent, lastUsedAt decodes as null, accessCount as zero,
 * active as true and workspaceId as null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MentalThinkingLinkDto(
    val id: String,
    val recordId: String,
    val referencingEntityType: MentalThinkingEntityKindDto,
    val referencingEntityId: String,
    val relationshipType: RelationshipTypeDto,
    val relevanceReason: String? = null,
    val createdBy: String,
    val createdAt: Instant,
    val lastUsedAt: Instant? = null,
    val accessCount: Int = 0,
    val active: Boolean = true,
    val workspaceId: String? = null,
)
