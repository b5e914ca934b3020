package app.shared.domain

import kotlinx.serialization.Serializable

/** One position of the prompt roadmap; next entries carry the "rm-" prefix over a prompt id. */
@Serializable
data class RoadmapEntry(
    val roadmapItemId: String,
    val promptId: String,
    val sequencePosition: Int,
    val executive: String?,
    val phase: String,
    val status: PromptExecutionStatus,
    val dependencies: List<String>,
    val requiredApprovals: List<String>,
    val evidence: List<String>,
    val blockedReason: String?,
    val nextPermittedEntries: List<String>,
)
