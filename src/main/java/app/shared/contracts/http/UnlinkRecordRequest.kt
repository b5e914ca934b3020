package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A null [relationshipType] matches links of any relationship. */
@Serializable
data class UnlinkRecordRequest(
    val referencingEntityType: MentalThinkingEntityKindDto,
    val referencingEntityId: String,
    val relationshipType: RelationshipTypeDto? = null,
)
