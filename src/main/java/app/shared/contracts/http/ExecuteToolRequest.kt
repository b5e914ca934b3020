/*
 * Tool execution request; only toolId is required, the ids default to null and inputs to empty.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ExecuteToolRequest(
    val toolId: String,
    val agentRunId: String? = null,
    val sessionId: String? = null,
    val worktreeId: String? = null,
    val inputs: List<ToolInputDto> = emptyList(),
)
