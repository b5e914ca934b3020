/*
 * Reply to one remote operation, carrying its operationId and idempotency key, an integer status,
 * optional JSON body, error code and conversation context.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RemoteOperationResponseDto(
    val protocolVersion: Int,
    val operationId: String,
    val idempotencyKey: String,
    val status: Int,
    val bodyJson: String? = null,
    val errorCode: RemoteOperationErrorCode? = null,
    val correlationId: String? = null,
    val completedAt: Instant,
    val context: RemoteConversationContextDto? = null,
)
