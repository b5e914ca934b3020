package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [activeIndex] is -1 when no participant is running or has completed. */
@Serializable
data class CoordinationTurnDto(
    val conversationId: String,
    val triggerMessageId: String,
    val participants: List<CoordinationParticipantDto>,
    val state: CoordinationTurnStateDto,
    val activeIndex: Int,
    val idempotencyKey: String,
)
