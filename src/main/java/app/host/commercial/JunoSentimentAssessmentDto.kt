/*
 * Serializable record of one sentiment judgment with its rationale and source excerpt; both
 * boolean flags default to false.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class JunoSentimentAssessmentDto(
    val category: JunoExplainableSentiment,
    val rationale: String,
    val sourceInteractionId: String,
    val sourceExcerpt: String,
    val protectedAttributesInferred: Boolean = false,
    val fabricatedPercentageAssigned: Boolean = false,
)
