/*
 * Carries one serializable analysis of an interaction, pairing the classification, intent,
 * sentiment and response decision with a confidence score and reason for each, plus flags for
 * handoffs and reputation signals.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires every field without a default when decoding, while the draft
 * response, both handoff categories and the signal type may be missing and then become null.
 */
@Serializable
data class JunoClassificationAnalysisDto(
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
    val triggersRhysHandoff: Boolean,
    val rhysHandoffCategory: String? = null,
    val triggersAriaHandoff: Boolean,
    val ariaHandoffCategory: String? = null,
    val triggersReputationSignal: Boolean,
    val reputationSignalType: JunoSignalType? = null,
    val evidenceRefs: List<String>
)
