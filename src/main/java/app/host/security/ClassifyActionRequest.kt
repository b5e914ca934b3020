/*
 * Holds one serializable request to classify an action's risk, pairing the caller's requested risk
 * class with the action's target, purpose, content hash and reversibility.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input, but decoding fails if any field without a
 * default is missing.
 */
@Serializable
data class ClassifyActionRequest(
    val executiveId: String,
    val tenantId: String = "",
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
)
