package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A request to merge a branch's claim into canonical company reality; decided by evidence policy. */
@Serializable
data class RealityMergeRequest(
    val mergeRequestId: String,
    val branchId: String,
    val missionCellId: String? = null,
    val proposedCanonicalDiff: String,
    val proposedValue: String,
    val claimClass: ClaimClass,
    val evidenceTier: EvidenceTier,
    val evidenceRefs: List<String>,
    val freshness: FactFreshness,
    val contradictions: List<String> = emptyList(),
    val requestedBy: String,
    val requestedAt: Instant,
    val decision: MergeDecision = MergeDecision.PENDING,
    val decisionReason: String? = null,
    val decidedAt: Instant? = null,
)
