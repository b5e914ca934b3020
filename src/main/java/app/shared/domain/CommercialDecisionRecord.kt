/*
 * Stores a decision per tenant and executive instance with its confidence, risks, action taken,
 * and optional approval and human-intervention references; its lists default to empty.
 * CommercialOutcomeRecord refers back to it through decisionId.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An executive's commercial decision with its evidence, alternatives and expected outcome. */
@Serializable
data class CommercialDecisionRecord(
    val decisionId: String,
    val tenantId: String,
    val executiveInstanceId: String,
    val context: String,
    val evidenceRefs: List<String> = emptyList(),
    val alternatives: List<String> = emptyList(),
    val reasoningSummary: String,
    val decision: String,
    val confidence: Int,
    val risks: List<String> = emptyList(),
    val action: String,
    val approvalRef: String? = null,
    val humanInterventionRef: String? = null,
    val expectedOutcome: String,
    val reviewDate: Instant? = null,
    val createdAt: Instant,
    val traceId: String,
) {
    /**
     * decidedAt is createdAt under another name; it is computed, so it is not serialized.
     */
    val decidedAt: Instant get() = createdAt
}
