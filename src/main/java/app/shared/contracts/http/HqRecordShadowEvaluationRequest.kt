/*
 * Request recording how a shadow-evaluated proposal turned out: result, observed outcome,
 * variance, learning update and confidence calibration. Observed metrics and evidence references
 * decode as empty lists when absent.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqRecordShadowEvaluationRequest(
    val proposalId: String,
    val result: String,
    val actualObservedOutcome: String,
    val observedMetrics: List<String> = emptyList(),
    val variance: String,
    val learningUpdate: String,
    val confidenceCalibration: String,
    val evidenceReferences: List<String> = emptyList(),
)
