package app.shared.domain

import kotlinx.serialization.Serializable

/** Two evidence items that contradict each other, and what the contradiction does to claims. */
@Serializable
data class IntelligenceContradictionRef(
    val contradictionRef: String,
    val evidenceA: String,
    val evidenceB: String,
    val reason: EvidenceConflictReason = EvidenceConflictReason.UNRESOLVED,
    val severity: ContradictionSeverity = ContradictionSeverity.MEDIUM,
    val lowersConfidence: Boolean = true,
    val blocksClaim: Boolean = false,
)
