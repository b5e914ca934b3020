package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An action an executive proposes; its risk class is decided by policy, not by the executive. */
@Serializable
data class ProposedAction(
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val target: String,
    val contentHash: String,
    val estimatedCostUsd: Double? = null,
    val purpose: String,
    val supportingDecisionRef: String? = null,
    val evidenceRefs: List<String> = emptyList(),
    val downstreamEffect: String? = null,
    val reversible: Boolean,
    val requestedRiskClass: ActionRiskClass,
    val proposedAt: Instant,
)
