/*
 * Builds a startup-gate result whose readiness flag is computed here rather than supplied. Twelve
 * lettered gate flags, the caller's overall flag and the blocker list decide `readyToImplement`.
 * The snapshot, availability and validation flags, the prompts and the report are copied into the
 * result unchanged and play no part in readiness.
 */
package app.shared.domain

/**
 * Builds a [JunoStartupGateResult]. Readiness is derived, not taken on trust: every gate A-L must
 * pass, the caller's overall flag must agree, and no blocker may be outstanding.
 */
fun junoStartupGateResult(
    gateAPassed: Boolean,
    gateBPassed: Boolean,
    gateCPassed: Boolean,
    gateDPassed: Boolean,
    gateEPassed: Boolean,
    gateFPassed: Boolean,
    gateGPassed: Boolean,
    gateHPassed: Boolean,
    gateIPassed: Boolean,
    gateJPassed: Boolean,
    gateKPassed: Boolean,
    gateLPassed: Boolean,
    allGatesPassed: Boolean,
    currentPrompt: String?,
    nextPermittedPrompt: String?,
    designValidated: Boolean,
    companySnapshotId: String?,
    companySnapshotFresh: Boolean,
    orionIntelligenceAvailable: Boolean,
    ezraBrandFoundationAvailable: Boolean,
    ariaGrowthBaselineAvailable: Boolean,
    rhysBoundaryAvailable: Boolean,
    calderBoundaryAvailable: Boolean,
    productTruthValidated: Boolean,
    obsidianIntegrationValidated: Boolean,
    reuseMatrixPublished: Boolean,
    report: List<String>,
    blockers: List<String>,
): JunoStartupGateResult {
    // Only these twelve flags are checked. For example, all twelve true with `allGatesPassed` true
    // and one blocker still gives false.
    val gates = listOf(
        gateAPassed, gateBPassed, gateCPassed, gateDPassed, gateEPassed, gateFPassed,
        gateGPassed, gateHPassed, gateIPassed, gateJPassed, gateKPassed, gateLPassed,
    )
    // The twelve gate flags are passed by position, so they bind in the constructor's parameter
    // order. `allGatesPassed` is stored as given even when it disagrees with the gates.
    return JunoStartupGateResult(
        gateAPassed, gateBPassed, gateCPassed, gateDPassed, gateEPassed, gateFPassed,
        gateGPassed, gateHPassed, gateIPassed, gateJPassed, gateKPassed, gateLPassed,
        allGatesPassed = allGatesPassed,
        readyToImplement = allGatesPassed && gates.all { it } && blockers.isEmpty(),
        currentPrompt = currentPrompt,
        nextPermittedPrompt = nextPermittedPrompt,
        designValidated = designValidated,
        companySnapshotId = companySnapshotId,
        companySnapshotFresh = companySnapshotFresh,
        orionIntelligenceAvailable = orionIntelligenceAvailable,
        ezraBrandFoundationAvailable = ezraBrandFoundationAvailable,
        ariaGrowthBaselineAvailable = ariaGrowthBaselineAvailable,
        rhysBoundaryAvailable = rhysBoundaryAvailable,
        calderBoundaryAvailable = calderBoundaryAvailable,
        productTruthValidated = productTruthValidated,
        obsidianIntegrationValidated = obsidianIntegrationValidated,
        reuseMatrixPublished = reuseMatrixPublished,
        report = report,
        blockers = blockers,
    )
}
