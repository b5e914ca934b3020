package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Whether a skill version can run on an agent; [reasons] names every unmet requirement. */
@Serializable
data class AssignmentCompatibilityDto(
    val agentId: String,
    val skillVersionId: String,
    val compatible: Boolean,
    val reasons: List<String> = emptyList(),
)
