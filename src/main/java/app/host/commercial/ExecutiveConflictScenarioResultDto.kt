/*
 * Carries one scenario's outcome as a plain serializable record: the input signal, its owning
 * executive, the supporting steps, and the approval and routing flags.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing canonicalTruthOwner becomes null; every other field must be present or
 * decoding fails.
 */
@Serializable
data class ExecutiveConflictScenarioResultDto(
    val scenarioId: String,
    val scenarioDescription: String,
    val inputSignal: String,
    val primaryOwner: ExecutiveOsExecutiveId,
    val supportingSteps: List<String>,
    val canonicalTruthOwner: ExecutiveOsExecutiveId? = null,
    val founderApprovalRequired: Boolean,
    val routingProven: Boolean,
)
