/*
 * One capability grant to an agent, optionally scoped to a workspace and a list of restricted
 * record ids. It records the grant instant, the granter and a nullable revocation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MentalThinkingPermissionDto(
    val id: String,
    val agentId: String,
    val capability: MentalThinkingPermissionCapabilityDto,
    val workspaceId: String? = null,
    val restrictedRecordIds: List<String> = emptyList(),
    val grantedAt: Instant,
    val revokedAt: Instant? = null,
    val grantedBy: String,
)
