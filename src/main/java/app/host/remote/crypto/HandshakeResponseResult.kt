/*
 * Represents the outcome of answering a remote handshake: a response with key material, or
 * rejection with a failure payload.
 */
package app.host.remote.crypto

import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeResponse
import java.security.PrivateKey

sealed class HandshakeResponseResult {
    /**
     * Keeps the host's ephemeral private key and both stage transcript hashes alongside the
     * response and keys.
     */
    data class Responded(
        val response: RemoteHandshakeResponse,
        val keySet: RemoteSessionKeySet,
        val hostEphemeralPrivate: PrivateKey,
        val stage1TranscriptHash: ByteArray,
        val stage2TranscriptHash: ByteArray
    ) : HandshakeResponseResult()
    data class Rejected(val failure: RemoteHandshakeFailure) : HandshakeResponseResult()
}
