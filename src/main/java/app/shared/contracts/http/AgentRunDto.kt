/*
 * One agent run in a conversation, triggered by a message and naming the agent and model used.
 * role defaults to PRIMARY and parentRunId to null. progress starts at 0.0 and blocked at false
 * with no dependencies, and the completion and failure fields default to null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AgentRunDto(
    val id: String,
    val conversationId: String,
    val agentId: String,
    val agentName: String,
    val modelId: String,
    val modelName: String,
    val isLocal: Boolean,
    val status: AgentRunStatusDto,
    val triggerMessageId: String,
    val responseMessageId: String? = null,
    val progress: Double = 0.0,
    val startedAt: Instant,
    val completedAt: Instant? = null,
    val failureReason: String? = null,
    val instructionId: String? = null,
    val parentRunId: String? = null,
    val role: AgentRunRoleDto = AgentRunRoleDto.PRIMARY,
    val lastHeartbeatAt: Instant? = null,
    val progressSummary: String? = null,
    val blocked: Boolean = false,
    val blockingDependencies: List<DependencyEdgeDto> = emptyList(),
)
