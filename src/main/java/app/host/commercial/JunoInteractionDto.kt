/*
 * Holds one interaction record as an immutable, kotlinx-serializable value. It carries identifiers
 * that tie the record to a tenant, a relationship and a person, plus the channel content. It also
 * pairs classification, intent, sentiment and response assessments, each with its own confidence
 * and reason.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, any omitted optional link becomes null and a missing externalAutonomousResponse
 * becomes "DISABLED". Timestamps stay raw strings and confidences are unchecked Doubles, so
 * callers must validate their formats and ranges.
 */
@Serializable
data class JunoInteractionDto(
    val interactionId: String,
    val tenantId: String,
    val relationshipId: String,
    val personId: String? = null,
    val personName: String,
    val organisationId: String? = null,
    val organisationName: String? = null,
    val commercialAccountId: String? = null,
    val opportunityId: String? = null,
    val channel: String,
    val sourceRef: String,
    val direction: String,
    val occurredAt: String,
    val contentSummary: String,
    val contentRef: String,
    val classification: JunoInteractionClassification,
    val classificationConfidence: Double,
    val classificationReason: String,
    val intent: JunoInteractionIntent,
    val intentConfidence: Double,
    val intentReason: String,
    val sentiment: JunoSentimentCategory,
    val sentimentConfidence: Double,
    val sentimentRationale: String,
    val responseDecision: JunoResponseDecisionCategory,
    val responseUrgency: JunoResponseUrgency,
    val responseConfidence: Double,
    val recommendedOwner: String,
    val responseReason: String,
    val draftResponse: String? = null,
    val responseRequired: Boolean,
    val responseStatus: JunoInteractionResponseStatus,
    val externalAutonomousResponse: String = "DISABLED",
    val evidenceRefs: List<String>,
    val dataClassification: JunoDataClassification,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String
)
