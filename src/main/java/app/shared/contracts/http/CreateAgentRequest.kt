/*
 * Serializable agent creation request: idempotency key, name, avatar colour and persona; models,
 * permissions and limits default to their no-argument instances, isLocal and enabled to true, and
 * scope and organisation tenant to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateAgentRequest(
    val idempotencyKey: String,
    val name: String,
    val avatarColor: String,
    val persona: AgentPersonaDto,
    val models: AgentModelAssignmentsDto = AgentModelAssignmentsDto(),
    val permissions: AgentPermissionsDto = AgentPermissionsDto(),
    val limits: AgentLimitsDto = AgentLimitsDto(),
    val isLocal: Boolean = true,
    val enabled: Boolean = true,
    val scope: AgentScope? = null,
    val organisationTenantId: String? = null,
)
