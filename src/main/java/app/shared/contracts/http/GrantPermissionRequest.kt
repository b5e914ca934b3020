/*
 * Requests granting an agent one capability, optionally scoped to a workspace, with restricted
 * record ids defaulting to an empty list.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class GrantPermissionRequest(
    val agentId: String,
    val capability: MentalThinkingPermissionCapabilityDto,
    val workspaceId: String? = null,
    val restrictedRecordIds: List<String> = emptyList(),
)
