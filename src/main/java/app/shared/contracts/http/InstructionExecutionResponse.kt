/*
 * Result of running an instruction in a session and workspace: the worktree, selected skill
 * versions, agent run, tool invocations and partial response text.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class InstructionExecutionResponse(
    val instructionId: String,
    val sessionId: String,
    val workspaceId: String,
    val worktree: WorktreeDto,
    val selectedSkillVersions: List<SelectedSkillVersionDto>,
    val run: AgentRunDto,
    val toolInvocations: List<ToolExecutionDto>,
    val partialResponse: String,
)
