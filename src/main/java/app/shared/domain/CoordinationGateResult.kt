/*
 * Serializable outcome of seven pass/fail coordination gates, plus the overall readiness flag, the
 * current and next prompt, registered executives, discovered evidence and blockers.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** Company coordination startup gates a-g; coordination fails closed unless [readyToCoordinate]. */
@Serializable
data class CoordinationGateResult(
    val gateAPassed: Boolean,
    val gateBPassed: Boolean,
    val gateCPassed: Boolean,
    val gateDPassed: Boolean,
    val gateEPassed: Boolean,
    val gateFPassed: Boolean,
    val gateGPassed: Boolean,
    val readyToCoordinate: Boolean,
    val currentPrompt: String?,
    val nextPermittedPrompt: String?,
    val registeredExecutiveIds: List<String>,
    val discoveredEvidence: List<String>,
    val blockers: List<String>,
) {
    /**
     * Read-only alias that returns discoveredEvidence; it has no backing field and is not
     * serialized.
     */
    val evidence: List<String> get() = discoveredEvidence
}
