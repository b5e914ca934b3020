/*
 * Returns the run id and its status as an AgentRunStatusDto.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StartAgentResponseResponse(
    val runId: String,
    val status: AgentRunStatusDto,
)
