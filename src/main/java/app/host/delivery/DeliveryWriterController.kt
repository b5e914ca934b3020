/*
 * Serializable value holding a process id, start time, sequence number and nonce.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterController(
    val pid: Long,
    val startedAt: String,
    val sequence: Long,
    val nonce: String,
)
