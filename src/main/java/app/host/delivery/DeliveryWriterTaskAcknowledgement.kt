/*
 * A kotlinx-serializable value holding acknowledgement fields.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without signature, which then defaults to null.
 */
@Serializable
data class DeliveryWriterTaskAcknowledgement(
    val grantId: String,
    val sessionId: String,
    val instructionsSha256: String,
    val signerPid: Long,
    val acknowledgedAt: String,
    val signature: String? = null,
)
