/*
 * Binds a module to one agent of a tenant, optionally through a connection, and carries its
 * capability grants, which default to empty.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AgentModuleAssignmentDto(
    val id: String,
    val tenantId: String,
    val agentId: String,
    val moduleId: String,
    val connectionId: String? = null,
    val grants: List<CapabilityGrantDto> = emptyList(),
    val status: AssignmentStatusDto,
    val createdAt: Instant,
    val updatedAt: Instant,
)
