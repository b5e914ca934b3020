package app.host.remote.crypto

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Derived session key material for a single remote pairing session.
 *
 * @property keyId Opaque identifier of the key set.
 * @property keyEpoch Starts at 1. Incremented on rekeying.
 */
class RemoteSessionKeySet(
    val sessionId: String,
    val protocolVersion: String,
    /** Mobile -> Colter envelope encryption/decryption. */
    val mobileToHostKey: ByteArray,
    /** Colter -> Mobile envelope encryption/decryption. */
    val hostToMobileKey: ByteArray,
    /** Mobile side of security confirmation. */
    val deviceConfirmKey: ByteArray,
    /** Colter side of security confirmation. */
    val hostConfirmKey: ByteArray,
    /** Base secret for deriving the next epoch's keys. */
    val rekeySecret: ByteArray,
    /** Short string for diagnostics. */
    val diagnosticFingerprint: String,
    val keyEpoch: Int = 1,
    val derivedAt: Instant = Clock.System.now(),
    val keyId: String,
) {
    /**
     * Exhaustive over both directions, so a new enum value fails compilation here until handled.
     */
    fun keyFor(direction: RemoteKeyDirection): ByteArray = when (direction) {
        RemoteKeyDirection.MOBILE_TO_HOST -> mobileToHostKey
        RemoteKeyDirection.HOST_TO_MOBILE -> hostToMobileKey
    }

    fun confirmKeyFor(who: RemoteKeyParty): ByteArray = when (who) {
        RemoteKeyParty.DEVICE -> deviceConfirmKey
        RemoteKeyParty.HOST -> hostConfirmKey
    }

    /**
     * Opaque epoch string for rekey tracking.
     */
    val epochKeyId: String
        // With keyId "k" and keyEpoch 2 this gives "k-epoch-2".
        get() = "${keyId}-epoch-${keyEpoch}"

    /**
     * Derive next epoch keys from this key set.
     * Uses the transcript salt as salt.
     */
    fun nextEpoch(transcriptSalt: ByteArray): RemoteSessionKeySet {
        // Each call moves exactly one epoch forward, e.g. epoch 1 yields a set at epoch 2.
        val nextEpochValue = keyEpoch + 1
        // The new set is derived from rekeySecret and the salt, so other keys in this set are not
        // reused.
        return deriveSessionKeys(
            sessionId = sessionId,
            protocolVersion = protocolVersion,
            sharedSecret = rekeySecret,
            stage1TranscriptHash = transcriptSalt,
            keyEpoch = nextEpochValue,
            epochKeyId = keyId.substringBeforeLast("-epoch"),
        )
    }
}
