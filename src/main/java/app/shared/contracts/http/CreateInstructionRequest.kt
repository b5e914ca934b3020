/*
 * Instruction request tied to a conversation and trigger message; assignedAgentIds is required,
 * and coordinatingParentAgentId decodes as null when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateInstructionRequest(
    val idempotencyKey: String,
    val conversationId: String,
    val triggerMessageId: String,
    val summary: String,
    val fullReference: String,
    val assignedAgentIds: List<String>,
    val coordinatingParentAgentId: String? = null,
)
