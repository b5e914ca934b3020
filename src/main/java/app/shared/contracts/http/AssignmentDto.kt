package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The assignment card on a message: which agent works which instruction. */
@Serializable
data class AssignmentDto(
    val agentId: String,
    val instructionId: String,
)
