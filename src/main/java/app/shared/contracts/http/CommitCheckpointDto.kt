/*
 * Serializable commit checkpoint of a session: optional worktree, branch, heads before and after,
 * commit SHA and approval request id, plus approved and pushed flags; completedAt defaults to
 * null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CommitCheckpointDto(
    val id: String,
    val sessionId: String,
    val worktreeId: String?,
    val branch: String?,
    val headBefore: String?,
    val headAfter: String?,
    val commitSha: String?,
    val checkpointReason: String,
    val approvalRequestId: String?,
    val approved: Boolean,
    val pushed: Boolean,
    val createdAt: Instant,
    val completedAt: Instant? = null,
)
