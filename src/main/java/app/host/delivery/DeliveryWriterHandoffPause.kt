/*
 * Serializable record of a paused writer handoff; the signature is optional.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing signature field becomes null through its default value.
 */
@Serializable
internal data class DeliveryWriterHandoffPause(
    val receiptSha256: String,
    val controller: DeliveryWriterController,
    val pausedRevision: Long,
    val signature: String? = null,
)
