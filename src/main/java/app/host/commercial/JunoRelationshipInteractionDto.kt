/*
 * Holds one relationship interaction as an immutable serializable value, bundling the person,
 * channel, organisation, message, extracted signals, sentiment, follow-up state and response
 * decision.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings each field must be present when
 * decoding. The four nullable fields may hold null, and each nested type needs its own serializer.
 */
@Serializable
data class JunoRelationshipInteractionDto(
    val interactionId: String,
    val tenantId: String,
    val identityId: String,
    val personName: String,
    val identityTypes: List<JunoIdentityType>,
    val platformChannel: String,
    val organisationId: String?,
    val organisationName: String?,
    val contentContextId: String?,
    val rawMessage: String,
    val timestamp: String,
    val topic: String,
    val signals: List<JunoInteractionSignalType>,
    val isSalesLead: Boolean,
    val sentiment: JunoSentimentAssessmentDto,
    val questionsAsked: List<String>,
    val answersGiven: List<String>,
    val commitmentsMade: List<String>,
    val unresolvedQuestions: List<String>,
    val followUpState: String,
    val commercialSignalSummary: String?,
    val relationshipStrength: String,
    val responseDecision: JunoResponseDecisionDto,
    val relevantExecutiveHandoffs: List<String>,
    val sourceProvenance: String
)
