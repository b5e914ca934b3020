/*
 * Serializable record of one queued writer task: the request and its hash, the turn and its
 * original hash, acceptance evidence, source observations and creation time.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because signature has a default of null, decoded input may leave that field out.
 */
@Serializable
data class DeliveryQueuedWriterTaskPlan(
    val requestRef: String,
    val requestSha256: String,
    val request: DeliveryWriterTaskRequest,
    val originalTurnSha256: String,
    val turn: DeliveryWriterTurn,
    val acceptance: DeliveryWriterAcceptanceEvidence,
    val originalCardDescription: String,
    val sourceObservation: Map<String, String>,
    val createdAt: String,
    val signature: String? = null
)
