/*
 * Serializable startup report: seven gate flags A to G, a readiness flag, current and next
 * permitted prompt, snapshot freshness, plus notes and blockers defaulting to empty.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * readyToImplement is its own field, not derived from the gate flags here.
 */
@Serializable
data class EzraStartupGateResult(
    val gateAPassed: Boolean,
    val gateBPassed: Boolean,
    val gateCPassed: Boolean,
    val gateDPassed: Boolean,
    val gateEPassed: Boolean,
    val gateFPassed: Boolean,
    val gateGPassed: Boolean,
    val readyToImplement: Boolean,
    val currentPrompt: String?,
    val nextPermittedPrompt: String?,
    val rhysDriftPreserved: Boolean,
    val csoDriftRejected: Boolean,
    val ezraDesignValidated: Boolean,
    val currentCompanySnapshotId: String?,
    val currentCompanySnapshotFresh: Boolean,
    val reuseMatrixPublished: Boolean,
    val notes: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
)
