/*
 * Holds one serializable handoff record: a request reference and hash, the original grant, a
 * receiver identity, a string snapshot, port, nonce and creation time.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because signature defaults to null, input without that field still decodes, leaving the record
 * unsigned.
 */
@Serializable
data class DeliveryWriterHandoffReady(
    val requestRef: String,
    val requestSha256: String,
    val originalGrant: DeliveryWriterGrant,
    val receiver: DeliveryNativeWriterIdentity,
    val snapshot: Map<String, String>,
    val port: Int,
    val nonce: String,
    val createdAt: String,
    val signature: String? = null,
)
