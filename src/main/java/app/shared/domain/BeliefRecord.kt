package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An institutional belief with its source, freshness and any contradicting claims. */
@Serializable
data class BeliefRecord(
    val beliefId: String,
    val claim: String,
    val sourceId: String,
    val evidenceClass: String,
    val confidence: Int,
    val freshness: BeliefFreshness,
    val contradictionRefs: List<String>? = null,
    val createdAt: Instant,
    /** Last verification time; aging is measured from here. */
    val updatedAt: Instant,
    val revalidateBy: Instant? = null,
    val evidenceRef: String,
) {
    /**
     * Alias with no backing field; not serialized, and always equal to updatedAt.
     */
    val lastVerifiedAt: Instant get() = updatedAt
    /**
     * A null contradictionRefs reads as an empty list, so callers never see null here.
     */
    val contradictions: List<String> get() = contradictionRefs.orEmpty()
}
