package app.shared.domain

import kotlinx.serialization.Serializable

/** Whether a canonical prompt's completion criteria are met, and the highest status the evidence supports. */
@Serializable
data class CompletionEvaluation(
    val promptId: String,
    val satisfiedCriteria: List<String>,
    val unsatisfiedCriteria: List<String>,
    val requiredOutputsCreated: Boolean,
    val prohibitedOutputsAbsent: Boolean,
    val requiredTestsPassed: Boolean,
    val requiredEvidenceExists: Boolean,
    val architectureChecksPassed: Boolean,
    val securityChecksPassed: Boolean,
    val runtimeProofPassed: Boolean,
    val obsidianPublicationsCompleted: Boolean,
    val decisionsRecorded: Boolean,
    val blockedConditions: List<String>,
    val unauthorizedRoadmapAdvancement: Boolean,
    val maximumSupportableClassification: PromptExecutionStatus,
)
