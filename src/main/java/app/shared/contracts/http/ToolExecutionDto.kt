/*
 * Record of one tool invocation. Only id, toolId, toolName, permission and state are required;
 * run, session and worktree links, output, approver, error details and timings are optional, so an
 * execution that has not started yet still decodes.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ToolExecutionDto(
    val id: String,
    val toolId: String,
    val toolName: String,
    val agentRunId: String? = null,
    val sessionId: String? = null,
    val worktreeId: String? = null,
    val inputs: List<ToolInputDto> = emptyList(),
    val output: ToolOutputDto? = null,
    val permission: PermissionDecisionDto,
    val state: ToolExecutionStateDto,
    val approvedBy: String? = null,
    val errorCategory: String? = null,
    val errorMessage: String? = null,
    val startedAt: Instant? = null,
    val completedAt: Instant? = null,
    val durationMs: Long? = null,
)
