/*
 * Computes the chained handshake transcript hashes that host and device must both reproduce. Each
 * stage feeds a fixed label and then its message fields, in a fixed order, to canonicalHash.
 * Stages 2 and 3 begin with the previous stage's hash bytes, so a change to any earlier field
 * changes every later hash. The engine signs and key-confirms over stage 2 and reports stage 3 in
 * the accepted message.
 */
package app.host.remote.crypto

import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHandshakeResponse

/**
 * Handshake transcript hashes.
 *
 * Each stage hashes a canonical encoding of its message fields; stages 2
 * and 3 start with the previous stage's hash, so the stages are chained.
 */
object RemoteHandshakeTranscript {
    /** Stage 1: device's handshake initiation. */
    fun stage1(initiation: RemoteHandshakeInitiation): ByteArray =
        canonicalHash {
            // The label comes first; reordering, adding or removing any field below gives a
            // different hash and breaks agreement with the peer.
            string("acme-remote-handshake-v1")
            string(initiation.protocolVersion)
            string(initiation.handshakeId)
            string(initiation.sessionId)
            string(initiation.hostRoutingId)
            string(initiation.deviceRoutingId)
            string(initiation.deviceId)
            int_(initiation.deviceCredentialVersion)
            string(initiation.deviceLongTermPublic)
            string(initiation.deviceEphemeralPublic)
            string(initiation.deviceNonce)
            string(initiation.requestedCapabilities.protocolVersion)
            long_(initiation.requestedCapabilities.maxFrameSizeBytes)
            int_(initiation.requestedCapabilities.maxBatchSize)
            bool(initiation.requestedCapabilities.supportsPendingAttachments)
            bool(initiation.requestedCapabilities.supportsRemoteApprovals)
            bool(initiation.requestedCapabilities.supportsKeyRotation)
            long_(initiation.requestedLifetimeSeconds)
            // The creation and expiry instants are hashed, so the device's signature covers the
            // window the host later stores as pending.
            instant(initiation.created)
            instant(initiation.expiry)
        }

    /** Stage 2: host's response, chained onto the stage-1 hash. */
    fun stage2(stage1Hash: ByteArray, response: RemoteHandshakeResponse): ByteArray =
        canonicalHash {
            // The stage 1 hash comes first, so stage 2 can only match when both sides hashed the
            // same initiation.
            bytes(stage1Hash)
            string("acme-remote-handshake-v1")
            string(response.protocolVersion)
            string(response.handshakeId)
            string(response.sessionId)
            string(response.hostId)
            int_(response.hostCredentialVersion)
            string(response.hostLongTermPublic)
            string(response.hostEphemeralPublic)
            string(response.hostNonce)
            string(response.acceptedCapabilities.protocolVersion)
            long_(response.acceptedCapabilities.maxFrameSizeBytes)
            int_(response.acceptedCapabilities.maxBatchSize)
            bool(response.acceptedCapabilities.supportsPendingAttachments)
            bool(response.acceptedCapabilities.supportsRemoteApprovals)
            bool(response.acceptedCapabilities.supportsKeyRotation)
            long_(response.acceptedLifetimeSeconds)
            // The transcript hash, key confirmation and identity proof are left out, because they
            // are computed from this hash.
            long_(response.hostSequenceStart)
            long_(response.deviceSequenceStart)
        }

    /** Stage 3: device's confirmation, chained onto the stage-2 hash. */
    fun stage3(stage2Hash: ByteArray, confirmation: RemoteHandshakeConfirmation): ByteArray =
        canonicalHash {
            // Chained onto the stage 2 hash that the host stored as pending.
            bytes(stage2Hash)
            string("acme-remote-handshake-v1")
            string(confirmation.protocolVersion)
            string(confirmation.handshakeId)
            string(confirmation.sessionId)
            // Hashes the transcript and key confirmation strings exactly as sent, not their
            // decoded bytes.
            string(confirmation.transcriptHash)
            string(confirmation.deviceKeyConfirmation)
            long_(confirmation.deviceSequenceStart)
            instant(confirmation.created)
        }
}
