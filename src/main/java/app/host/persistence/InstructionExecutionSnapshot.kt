/*
 * Holds the account, tenant, workspace, instruction, conversation and trigger identifiers together
 * with the request, worktree, git head, prompt and selected skill versions in one immutable record
 * that kotlinx.serialization can encode and decode.
 */
package app.host.persistence

import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.SelectedSkillVersionDto
import app.shared.contracts.http.WorktreeDto
import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer needs every property type, including the shared DTOs, to be
 * serializable itself, or compilation fails.
 */
@Serializable
data class InstructionExecutionSnapshot(
    val accountId: String,
    val tenantId: String,
    val workspaceId: String,
    val instructionId: String,
    val conversationId: String,
    val triggerMessageId: String,
    val request: ExecuteInstructionRequest,
    val agentRevision: Long,
    val worktree: WorktreeDto,
    val commonGitDirectory: String,
    val head: String,
    val modelBinding: String,
    val prompt: String,
    val selectedSkillVersions: List<SelectedSkillVersionDto>,
    val maxStartsPerMinute: Long,
)
