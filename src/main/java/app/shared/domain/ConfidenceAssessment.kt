package app.shared.domain

import kotlinx.serialization.Serializable

/** A 0-1 confidence score, its band, and the factors (with their explanation) behind it. */
@Serializable
data class ConfidenceAssessment(
    val score: Double,
    val band: ConfidenceBand,
    val factors: Map<ConfidenceFactor, String> = emptyMap(),
    val explanation: String = "",
)
