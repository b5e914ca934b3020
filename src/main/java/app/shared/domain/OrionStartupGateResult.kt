/*
 * Serializable set of startup gate flags, prompt pointers and blockers.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** ORION startup gates; ORION fails closed unless every gate passed and nothing blocks. */
@Serializable
data class OrionStartupGateResult(
    val designApproved: Boolean,
    val harnessAvailable: Boolean,
    val knowledgeProtocolAvailable: Boolean,
    val promptGovernanceAvailable: Boolean,
    val companyUnderstandingCurrent: Boolean,
    val registriesAvailable: Boolean,
    val currentPrompt: String?,
    val nextPermittedPrompt: String?,
    val blockers: List<String> = emptyList(),
) {
    /**
     * Computed, not serialized: true only when all six flags are true and blockers is empty, so
     * one listed blocker makes it false even with every flag set.
     */
    val readyToImplement: Boolean
        get() = designApproved && harnessAvailable && knowledgeProtocolAvailable && promptGovernanceAvailable &&
            companyUnderstandingCurrent && registriesAvailable && blockers.isEmpty()
}
