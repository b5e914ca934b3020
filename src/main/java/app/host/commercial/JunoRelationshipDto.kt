package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Account or contact relationship intelligence.
 */

@Serializable
data class JunoRelationshipDto(
    val relationshipId: String,
    val tenantId: String,
    val personId: String? = null,
    val personName: String,
    val organisationId: String? = null,
    val organisationName: String? = null,
    val commercialAccountId: String? = null,
    val relationshipType: JunoRelationshipEntityType,
    val firstInteractionAt: String,
    val latestInteractionAt: String,
    val interactionCount: Int,
    val relationshipStrength: JunoRelationshipStrength,
    val strengthScore: Int,
    val trustConfidence: Double,
    val sentimentTrend: JunoSentimentCategory,
    val commercialRelevance: JunoCommercialRelevance,
    val openAction: String? = null,
    val unresolvedCount: Int,
    val importantTopics: List<String>,
    val ownerId: String,
    val relationshipState: JunoRelationshipState,
    val notes: String,
    val dataClassification: JunoDataClassification,
    val updatedBy: String,
    val createdAt: String,
    val updatedAt: String,
)
