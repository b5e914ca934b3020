/*
 * A workspace agent's full profile, nesting its persona, model assignments, permissions, limits,
 * presence and availability. Only the avatar fields and scope have defaults, and scope decodes as
 * PERSONAL when absent.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AgentProfileDto(
    val id: String,
    val workspaceId: String,
    val name: String,
    val avatarPath: String? = null,
    val avatarColor: String? = null,
    val persona: AgentPersonaDto,
    val models: AgentModelAssignmentsDto,
    val permissions: AgentPermissionsDto,
    val limits: AgentLimitsDto,
    val enabled: Boolean,
    val isLocal: Boolean,
    val presence: PresenceDto,
    val availability: AgentAvailabilityDto,
    val createdAt: Instant,
    val updatedAt: Instant,
    val revision: Long,
    val scope: AgentScope = AgentScope.PERSONAL,
)
