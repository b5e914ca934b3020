package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The author is the authenticated caller, never a field of this body. */
@Serializable
data class CreateProposalRequest(
    val skillId: String,
    val proposedChanges: String,
    val reason: String,
    val expectedImprovement: String,
    val potentialRisks: List<String> = emptyList(),
    val requiredEvaluation: List<String> = emptyList(),
    val modelGenerated: Boolean = false,
    val sourceObservationIds: List<String> = emptyList(),
    val idempotencyKey: String? = null,
)
