/*
 * Snapshot of one reconciliation run: canonical, accepted and discovered prompt state, the
 * roadmap, current and next permitted prompts, and drift, with blockingDrift stored as its own
 * count.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PromptRoadmapReconciliationReport(
    val reportId: String,
    val canonicalRegistry: List<PromptSummary>,
    val roadmap: List<RoadmapEntry>,
    val currentPrompt: PromptSummary?,
    val nextPermittedPrompt: PromptSummary?,
    val discoveredArtifacts: List<DiscoveredPromptArtifact>,
    val drift: List<PromptDriftRecord>,
    val blockingDrift: Int,
    val acceptedRegistry: List<PromptSummary>,
    val timestamp: Instant,
    val commitSha: String?,
)
