/*
 * Serializable record of a session id, process id, start-time string and runtime SHA-256 value.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryNativeWriterIdentity(
    val sessionId: String,
    val pid: Long,
    val startedAt: String,
    val runtimeSha256: String,
)
