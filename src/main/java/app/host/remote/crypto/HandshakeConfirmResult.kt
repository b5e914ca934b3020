/*
 * Represents the outcome of confirming a remote handshake: acceptance with session details, or
 * rejection with a failure payload.
 */
package app.host.remote.crypto

import app.shared.contracts.http.RemoteHandshakeAccepted
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.domain.RemoteTransportMode

sealed class HandshakeConfirmResult {
    /**
     * Bundles the accepted contract with the session keys, device identity, credential version and
     * transport mode.
     */
    data class Accepted(
        val accepted: RemoteHandshakeAccepted,
        val keySet: RemoteSessionKeySet,
        val deviceId: String,
        val devicePublicKey: String,
        val deviceCredentialVersion: Int,
        val transportMode: RemoteTransportMode
    ) : HandshakeConfirmResult()
    data class Rejected(val failure: RemoteHandshakeFailure) : HandshakeConfirmResult()
}
