/*
 * Keeps one drift finding's canonical and discovered values side by side, with its severity, what
 * it affects, who must approve, and its resolution status.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** A difference between discovered prompt state and the canonical chain; never adopted silently. */
@Serializable
data class PromptDriftRecord(
    val id: String,
    val driftType: DriftType,
    val canonicalValue: String,
    val discoveredValue: String,
    val discoverySource: String,
    val severity: DriftSeverity,
    val affectedArtifacts: List<String>,
    val affectedExecutives: List<String>,
    val affectedDependencies: List<String>,
    val businessImpact: String,
    val recommendedAction: String,
    val responsibleApprover: String,
    val resolutionStatus: PromptResolutionStatus,
    val evidence: List<String>,
) {
    /**
     * Alias of id under the name PromptReconciliationRecord uses for its link; computed, so it is
     * not serialized.
     */
    val driftId: String get() = id
}
