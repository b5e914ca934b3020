/*
 * Holds one experiment's evaluation: the observed samples and conversions for arms A and B, plus
 * the written summary, decision and learning.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, absent counts become 0 and an absent note becomes null, but every other field
 * must be present.
 */
@Serializable
data class AriaEvaluateExperimentRequest(
    val experimentId: String,
    val observedSampleSizeA: Int = 0,
    val observedSampleSizeB: Int = 0,
    val observedConversionsA: Int = 0,
    val observedConversionsB: Int = 0,
    val resultSummary: String,
    val decision: String,
    val learning: String,
    val strategyUpdateNote: String? = null,
)
