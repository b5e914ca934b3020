package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A result, optionally linked to an experiment, carrying causal confidence and data quality.
 * traceId defaults to resultId.
 */
@Serializable
data class GrowthResult(
    val resultId: String,
    val experimentId: String? = null,
    val causalConfidence: CausalConfidenceState,
    val dataQualityState: DataQualityState,
    /** Required for correlational or descriptive results: the causal reading that must not be drawn. */
    val prohibitedInterpretation: String = "",
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = resultId,
)
