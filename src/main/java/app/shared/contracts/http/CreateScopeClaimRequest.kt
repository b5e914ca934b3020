/*
 * Scope claim request: agentRunId, claimType, claimMode and canonicalPath are required; session,
 * repository, worktree, reason, mission and idempotency key default to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateScopeClaimRequest(
    val agentRunId: String,
    val sessionId: String? = null,
    val repositoryId: String? = null,
    val worktreeId: String? = null,
    val claimType: ClaimTypeDto,
    val claimMode: ClaimModeDto,
    val canonicalPath: String,
    val reason: String? = null,
    val missionId: String? = null,
    val exactResourceIdempotencyKey: String? = null,
)
