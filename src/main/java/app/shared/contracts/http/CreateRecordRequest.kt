/*
 * Record request body: type, title and body are required, every list defaults to empty and every
 * other field to null. reviewAfterAt, a kotlinx.datetime Instant, travels as an ISO-8601 string.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CreateRecordRequest(
    val type: MentalThinkingRecordTypeDto,
    val title: String,
    val summary: String? = null,
    val body: String,
    val tags: List<String> = emptyList(),
    val sourceType: String? = null,
    val sourceRefs: List<String> = emptyList(),
    val relatedConversationIds: List<String> = emptyList(),
    val relatedInstructionIds: List<String> = emptyList(),
    val relatedSessionIds: List<String> = emptyList(),
    val relatedAgentIds: List<String> = emptyList(),
    val reviewAfterAt: Instant? = null,
)
