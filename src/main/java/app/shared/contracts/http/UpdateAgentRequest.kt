package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Null fields keep the Agent's current value. A blank [idempotencyKey] with no [expectedRevision]
 * is the legacy, non-deduplicated path.
 */
@Serializable
data class UpdateAgentRequest(
    val name: String? = null,
    val avatarColor: String? = null,
    val avatarPath: String? = null,
    val enabled: Boolean? = null,
    val persona: AgentPersonaDto? = null,
    val permissions: AgentPermissionsDto? = null,
    val limits: AgentLimitsDto? = null,
    val models: AgentModelAssignmentsDto? = null,
    val scope: AgentScope? = null,
    val organisationTenantId: String? = null,
    val idempotencyKey: String = "",
    val expectedRevision: Long? = null,
    val expectedUpdatedAt: Instant? = null,
)
