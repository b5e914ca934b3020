/*
 * Serializable coordination message within a conversation and instruction, sent from one agent to
 * an optional recipient agent, with a kind, body and creation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CoordinationMessageDto(
    val id: String,
    val conversationId: String,
    val instructionId: String,
    val fromAgentId: String,
    val fromAgentName: String,
    val toAgentId: String? = null,
    val toAgentName: String? = null,
    val kind: CoordinationKindDto,
    val body: String,
    val createdAt: Instant,
)
