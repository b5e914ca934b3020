/*
 * Serializable resolution of a conflict between two claims on one path, with optional session,
 * worktree and proposed resolution, a state, creation instant and optional resolution instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ConflictResolutionDto(
    val id: String,
    val sessionId: String?,
    val worktreeId: String?,
    val claimIdA: String,
    val claimIdB: String,
    val path: String,
    val proposedResolution: String?,
    val state: ConflictResolutionStateDto,
    val createdAt: Instant,
    val resolvedAt: Instant? = null,
)
