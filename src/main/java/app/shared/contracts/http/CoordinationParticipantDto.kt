/*
 * Serializable coordination participant: order, agent id, name and optional avatar colour, status,
 * and optional run id and run status.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CoordinationParticipantDto(
    val order: Int,
    val agentId: String,
    val agentName: String,
    val agentAvatarColor: String?,
    val status: CoordinationParticipantStatusDto,
    val runId: String?,
    val runStatus: AgentRunStatusDto?,
)
