/*
 * Serializable record of one growth decision and its status, with the causal-confidence and
 * data-quality states it was made under.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * traceId defaults to decisionId and createdAt to the current system time.
 */
@Serializable
data class GrowthDecisionRecord(
    val decisionId: String,
    val objectiveId: String? = null,
    val type: GrowthDecisionType,
    val status: DecisionStatus,
    val causalConfidence: CausalConfidenceState,
    val dataQualityState: DataQualityState,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = decisionId,
)
