/*
 * Records the measured outcome of one proposal, with variance, learning and calibration kept as
 * text and measuredAt defaulting to the clock time at construction.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A later measurement of what actually happened against one Shadow proposal. */
@Serializable
data class ShadowProposalEvaluation(
    val id: String,
    val proposalId: String,
    val result: String,
    val actualObservedOutcome: String,
    val observedMetrics: List<String>,
    val variance: String,
    val learningUpdate: String,
    val confidenceCalibration: String,
    val evidenceReferences: List<String>,
    val evaluatedBy: String,
    val measuredAt: Instant = Clock.System.now(),
) {
    /**
     * evaluationId and recordedBy are aliases of id and evaluatedBy with no backing fields, so
     * they are never serialized.
     */
    val evaluationId: String get() = id
    val recordedBy: String get() = evaluatedBy
}
