/*
 * Request to move an agent run to another agent, with a reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ReassignAgentRunRequest(
    val agentRunId: String = "",
    val toAgentId: String,
    val reason: String,
)
