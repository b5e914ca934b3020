/*
 * Proposal to move a skill from its current version to a proposed version, stating the changes,
 * reason and expected improvement. modelGenerated flags whether a model produced it. Risks,
 * required evaluations and source observation ids decode as empty lists when absent.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ImprovementProposalDto(
    val id: String,
    val skillId: String,
    val currentVersionId: String,
    val proposedVersionId: String,
    val proposedChanges: String,
    val reason: String,
    val expectedImprovement: String,
    val potentialRisks: List<String> = emptyList(),
    val requiredEvaluation: List<String> = emptyList(),
    val proposedBy: String,
    val modelGenerated: Boolean,
    val state: ProposalStateDto,
    val sourceObservationIds: List<String> = emptyList(),
    val createdAt: Instant,
)
