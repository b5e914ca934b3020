package app.shared.domain

import kotlinx.serialization.Serializable

/** JUNO startup gates A-L; built through [junoStartupGateResult], which derives [readyToImplement]. */
@Serializable
data class JunoStartupGateResult(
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
    val gateKPassed: Boolean,
    val gateLPassed: Boolean,
    val allGatesPassed: Boolean,
    val readyToImplement: Boolean,
    val currentPrompt: String?,
    val nextPermittedPrompt: String?,
    val designValidated: Boolean,
    val companySnapshotId: String?,
    val companySnapshotFresh: Boolean,
    val orionIntelligenceAvailable: Boolean,
    val ezraBrandFoundationAvailable: Boolean,
    val ariaGrowthBaselineAvailable: Boolean,
    val rhysBoundaryAvailable: Boolean,
    val calderBoundaryAvailable: Boolean,
    val productTruthValidated: Boolean,
    val obsidianIntegrationValidated: Boolean,
    val reuseMatrixPublished: Boolean,
    val report: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
)
