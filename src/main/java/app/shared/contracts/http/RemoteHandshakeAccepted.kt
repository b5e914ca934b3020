/*
 * Handshake acceptance giving the session id, transcript hash, expiry, negotiated capabilities and
 * key metadata; hostSequenceStart may be null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RemoteHandshakeAccepted(
    val protocolVersion: String,
    val sessionId: String,
    val transcriptHash: String,
    val expiryTimestamp: Instant,
    val hostSequenceStart: Long? = null,
    val capabilities: RemoteSessionCapabilities,
    val keyMetadata: RemoteSessionKeyMetadata,
)
