package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** APPLICATION_DEFAULT takes neither an Agent nor a conversation scope. */
@Serializable
data class SetModelAssignmentRequest(
    val idempotencyKey: String,
    val level: ModelAssignmentLevel,
    val modelId: String,
    val agentDefinitionId: String? = null,
    val conversationId: String? = null,
)
