/*
 * Worktree request for a repository branch; baseBranch, sessionId and agentRunId may be null, and
 * retention defaults to MANUAL_ONLY.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateWorktreeRequest(
    val repositoryId: String,
    val branch: String,
    val baseBranch: String? = null,
    val sessionId: String? = null,
    val agentRunId: String? = null,
    val retention: WorktreeRetentionDto = WorktreeRetentionDto.MANUAL_ONLY,
)
