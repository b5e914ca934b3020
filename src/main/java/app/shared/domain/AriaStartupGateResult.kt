package app.shared.domain

import kotlinx.serialization.Serializable

/** ARIA startup gates a-j; every ARIA mutator fails closed unless [readyToImplement]. */
@Serializable
data class AriaStartupGateResult(
    val gateAPassed: Boolean,
    val gateBPassed: Boolean,
    val gateCPassed: Boolean,
    val gateDPassed: Boolean,
    val gateEPassed: Boolean,
    val gateFPassed: Boolean,
    val gateGPassed: Boolean,
    val gateHPassed: Boolean,
    val gateIPassed: Boolean,
    val gateJPassed: Boolean,
    val allGatesPassed: Boolean,
    val currentPrompt: String,
    val nextPermittedPrompt: String?,
    val designValidated: Boolean,
    val companySnapshotId: String?,
    val companySnapshotFresh: Boolean,
    val orionIntelligenceAvailable: Boolean,
    val ezraBrandFoundationAvailable: Boolean,
    val rhysCalderBoundariesAvailable: Boolean,
    val productTruthValidated: Boolean,
    val reuseMatrixPublished: Boolean,
    val report: List<String>,
    val blockers: List<String>,
    val readyToImplement: Boolean = allGatesPassed && blockers.isEmpty(),
)
