/*
 * Revokes an agent's permission in one workspace, identified by agent and workspace ids.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RevokePermissionRequest(
    val agentId: String,
    val workspaceId: String,
)
