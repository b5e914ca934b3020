/*
 * Serializable decision record for one objective; confidence defaults to HIGH, lists default to
 * empty, and supersedes, outcome and retrieval receipt are optional.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EzraDecisionRecord(
    val decisionId: String,
    val decisionType: String,
    val decidedBy: String,
    val objectiveId: String,
    val title: String,
    val context: List<String> = emptyList(),
    val evidenceRefs: List<String> = emptyList(),
    val alternativesConsidered: List<String> = emptyList(),
    val rationale: String,
    val rejectedOptions: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val assumptions: List<String> = emptyList(),
    val confidence: KnowledgeConfidence = KnowledgeConfidence.HIGH,
    val approvals: List<String> = emptyList(),
    val decidedAt: Instant,
    val supersedes: String? = null,
    val summary: String,
    val retrievalReceiptRef: String? = null,
    val outcome: String? = null,
    val traceId: String,
) {
    /**
     * These four getters re-expose decidedBy, objectiveId, evidenceRefs and decidedAt under other
     * names; they have no backing fields and are not serialized.
     */
    val owner: String get() = decidedBy
    val objective: String get() = objectiveId
    val evidence: List<String> get() = evidenceRefs
    /**
     * createdAt is therefore the decision time, not a separate creation stamp.
     */
    val createdAt: Instant get() = decidedAt
}
