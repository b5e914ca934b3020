/*
 * Request to reassign an instruction from one agent to another, with a reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ReassignInstructionRequest(
    val fromAgentId: String,
    val toAgentId: String,
    val reason: String,
)
