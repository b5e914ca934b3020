package app.shared.domain

import kotlinx.serialization.Serializable

/** A dependency on another prompt, satisfied once that prompt reaches [minimumStatus]. */
@Serializable
data class PromptDependency(
    val promptRef: String,
    val type: PromptDependencyType,
    val minimumStatus: PromptExecutionStatus = PromptExecutionStatus.COMPLETED,
)
