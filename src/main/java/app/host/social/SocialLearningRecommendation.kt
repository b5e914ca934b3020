/*
 * Holds one recommendation as an immutable serializable record that pairs a suggested adjustment
 * with its evidence, source posts and a default note that the correlation is not causal.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Decoding fails when a field without a default is missing, such as headline or
 * derivedFromPostIds.
 */
@Serializable
data class SocialLearningRecommendation(
    val recommendationId: String,
    val category: String = "CHANNEL_MIX",
    val provider: SocialProviderType? = SocialProviderType.LINKEDIN,
    val sampleSize: Int = 0,
    val headline: String,
    val metricWindowRef: String,
    val underlyingObservations: List<String> = emptyList(),
    val evidenceSummary: String,
    val recommendedAdjustment: String,
    val causalCautionNote: String = "Observational correlation only; do not treat social engagement correlation as proven causation without controlled experiment sample size.",
    val derivedFromPostIds: List<String>,
    val generatedAt: String
)
