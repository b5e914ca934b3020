/*
 * Serializable, immutable description of one mission cell: where it sits in an objective's branch
 * and generation chain, the hypothesis and criteria it is judged by, and the authority envelope
 * bounding it. Evidence and consumption default to empty, so a new cell starts with nothing
 * acquired or spent, and any change needs a copy.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A compiled, bounded experiment against one uncertainty of an objective. */
@Serializable
data class MissionCell(
    val missionCellId: String,
    val objectiveId: String,
    val branchId: String,
    val generation: Int,
    val parentCellId: String? = null,
    val hypothesis: String,
    val groundingFacts: String,
    val uncertainty: String,
    val requiredLenses: List<String>,
    val requiredCapabilities: List<String>,
    val requiredEvidence: List<String>,
    val allowedTools: List<String>,
    val evidenceSpec: String,
    val envelope: AuthorityEnvelope,
    val probePlan: String,
    val successCriteria: List<String>,
    val falsificationCriteria: List<String>,
    val killConditions: List<String>,
    val mergeCriteria: List<String>,
    val leadLens: String,
    val challengeLenses: List<String>,
    val challengePoints: List<String>,
    val juniorPlan: List<String>,
    val status: MissionCellStatus,
    val evidenceAcquired: List<String> = emptyList(),
    val consumed: ResourceConsumption = ResourceConsumption(),
    val result: String? = null,
    val createdAt: Instant,
    val revisionId: String,
) {
    /**
     * Alias for objectiveId; getter only, so it is not serialized.
     */
    val parentObjectiveId: String get() = objectiveId
    /**
     * Alias for envelope, not serialized.
     */
    val authorityEnvelope: AuthorityEnvelope get() = envelope
    /**
     * Alias for requiredLenses, not serialized.
     */
    val executiveLenses: List<String> get() = requiredLenses
}
