/*
 * One quick-chat run triggered by a message, recording its status, the model used and the outcome.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * responseMessageId, the model fields, the error fields and completedAt all default to null, and
 * isLocal defaults to false.
 */
@Serializable
data class QuickChatRunDto(
    val id: String,
    val conversationId: String,
    val triggerMessageId: String,
    val responseMessageId: String? = null,
    val status: AgentRunStatusDto,
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean = false,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val createdAt: Instant,
    val completedAt: Instant? = null,
)
