package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A claim by one agent run over a path; unbound writers have neither repository nor worktree. */
@Serializable
data class ScopeClaimDto(
    val id: String,
    val agentRunId: String,
    val sessionId: String? = null,
    val repositoryId: String? = null,
    val worktreeId: String? = null,
    val claimType: ClaimTypeDto,
    val claimMode: ClaimModeDto,
    val canonicalPath: String,
    val resolvedPaths: List<String> = emptyList(),
    val reason: String? = null,
    val status: ScopeClaimStatusDto,
    val lastHeartbeatAt: Instant? = null,
    val expiresAt: Instant? = null,
    val createdAt: Instant,
)
