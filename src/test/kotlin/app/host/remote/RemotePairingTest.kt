/*
 * Unit-tests the pairing pieces apart from HTTP. A PairingTokenIssuer on a fake clock covers
 * single-use tokens, expiry and the lock on manual codes. A RemoteHandshakeEngine with a
 * credential store it never uses checks a tampered initiation, a key confirmation from the wrong
 * party and a genuine device. Two RemoteCryptoEngines on the same derived keys check that a sealed
 * frame opens once and fails when altered, rebound to another session or replayed.
 */
package app.host.remote

import app.host.remote.crypto.HandshakeConfirmResult
import app.host.remote.crypto.HandshakeResponseResult
import app.host.remote.crypto.RemoteCryptoEngine
import app.host.remote.crypto.RemoteHandshakeEngine
import app.host.remote.crypto.RemoteHandshakeTranscript
import app.host.remote.crypto.RemoteKeyParty
import app.host.remote.crypto.computeKeyConfirmation
import app.host.remote.crypto.decodeEd25519Public
import app.host.remote.crypto.decodeX25519Public
import app.host.remote.crypto.deriveSessionKeys
import app.host.remote.crypto.signEd25519
import app.host.remote.crypto.verifyEd25519
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteSessionCapabilities
import app.shared.domain.RemoteFrameType
import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.KeyAgreement
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock

class RemotePairingTest {
    /**
     * A mutable clock: the issuer reads it through the lambda, so a test moves time by changing
     * this field.
     */
    private var now = 1_000_000L
    private val issuer = PairingTokenIssuer(nowEpochMillis = { now })

    @Test
    fun `a pairing token pairs one registration only, then retires`() {
        val token = issuer.credentials().pairingToken
        // The first use by a registration is accepted; the same registration again counts as
        // idempotent, not as a second use.
        assertEquals(PairingTokenUse.Accepted, issuer.consume(token, "registration-1"))
        assertEquals(PairingTokenUse.Idempotent, issuer.consume(token, "registration-1"))
        assertEquals(PairingTokenUse.Rejected, issuer.consume(token, "registration-2"))
        // After a token is used by a different registration it is rejected, and the issuer hands
        // out a new token.
        assertNotEquals(token, issuer.credentials().pairingToken)
    }

    @Test
    fun `an expired token is refused`() {
        val token = issuer.credentials().pairingToken
        // Moves the clock 600,000 ms, ten minutes, past the token's lifetime.
        now += 10 * 60 * 1000
        assertEquals(PairingTokenUse.Rejected, issuer.consume(token, "registration-1"))
    }

    @Test
    fun `five wrong manual codes lock manual entry until the desktop refreshes`() {
        val code = issuer.credentials().manualCode
        // The first four wrong codes are just rejected; the fifth flips the state to Locked.
        repeat(4) { assertEquals(ManualPairingResolution.Rejected, issuer.resolveManualCode("wrong")) }
        assertEquals(ManualPairingResolution.Locked, issuer.resolveManualCode("wrong"))
        // Once locked, even the correct code is refused.
        assertEquals(ManualPairingResolution.Locked, issuer.resolveManualCode(code))
        val fresh = issuer.credentials(refresh = true)
        // A refreshed set of credentials clears the lock, and its code resolves to its own pairing
        // token.
        assertEquals(ManualPairingResolution.Accepted(fresh.pairingToken), issuer.resolveManualCode(fresh.manualCode))
    }

    @Test
    fun `the handshake refuses a tampered initiation and a bad key confirmation, and accepts a genuine device`() {
        val b64 = Base64.getEncoder()
        // The engine gets a store that reports itself unavailable, so it is never asked to persist
        // anything.
        val engine = RemoteHandshakeEngine(NoStore)
        val host = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val device = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val created = Clock.System.now()
        val unsigned = RemoteHandshakeInitiation(
            protocolVersion = PROTOCOL, handshakeId = "hs-1", sessionId = "s-1", hostRoutingId = "h", deviceRoutingId = "d",
            deviceId = "device-1", deviceCredentialVersion = 1, deviceLongTermPublic = b64.encodeToString(device.public.encoded),
            deviceEphemeralPublic = b64.encodeToString(ephemeral.public.encoded), deviceNonce = "bm9uY2U=",
            requestedCapabilities = RemoteSessionCapabilities(maxFrameSizeBytes = 65_536, maxBatchSize = 10),
            requestedLifetimeSeconds = 3_600, created = created, expiry = created + 5.minutes,
            deviceIdentityProof = "",
        )
        // The device signs the stage-1 transcript of the unsigned initiation, as a real phone
        // does.
        val signed = unsigned.copy(deviceIdentityProof = signEd25519(device.private, RemoteHandshakeTranscript.stage1(unsigned)))
        // Every trust flag is favorable and the credential version matches, so only the identity
        // proof can make the engine refuse.
        fun initiate(initiation: RemoteHandshakeInitiation) = engine.processInitiation(
            initiation, "host-1", 1, host.private, b64.encodeToString(host.public.encoded),
            isDeviceTrusted = true, isDeviceSuspended = false, isDeviceRevoked = false, isRemoteAuthorized = true,
            expectedDeviceCredentialVersion = 1,
        )

        // Changing the nonce after signing changes the stage-1 transcript, so the signature no
        // longer verifies.
        val tampered = assertIs<HandshakeResponseResult.Rejected>(initiate(signed.copy(deviceNonce = "b3RoZXI=")))
        assertEquals(RemoteHandshakeFailureCode.INVALID_DEVICE_IDENTITY, tampered.failure.reasonCode)

        val response = assertIs<HandshakeResponseResult.Responded>(initiate(signed)).response
        // The transcript hash is the Base64 of the stage-2 bytes the host signed.
        val stage2 = Base64.getDecoder().decode(response.transcriptHash)
        // The device checks the host's proof over the stage-2 transcript.
        assertTrue(verifyEd25519(decodeEd25519Public(response.hostLongTermPublic), response.identityProof, stage2))

        val shared = KeyAgreement.getInstance("X25519").run {
            init(ephemeral.private); doPhase(decodeX25519Public(response.hostEphemeralPublic), true); generateSecret()
        }
        // The device derives keys from its side of the key agreement and the stage-1 transcript of
        // the signed initiation.
        val keys = deriveSessionKeys("s-1", PROTOCOL, shared, RemoteHandshakeTranscript.stage1(signed), 1, "device-side")
        // This first confirmation uses the HOST-party value in the device field, which the engine
        // must reject.
        val confirmation = RemoteHandshakeConfirmation(
            protocolVersion = PROTOCOL, handshakeId = "hs-1", sessionId = "s-1", transcriptHash = response.transcriptHash,
            deviceKeyConfirmation = computeKeyConfirmation(keys, stage2, RemoteKeyParty.HOST), deviceSequenceStart = 0,
            created = Clock.System.now(),
        )
        val wrongParty = assertIs<HandshakeConfirmResult.Rejected>(engine.processConfirmation(confirmation))
        assertEquals(RemoteHandshakeFailureCode.DEVICE_KEY_CONFIRMATION_MISMATCH, wrongParty.failure.reasonCode)

        // The DEVICE-party value from the same keys is accepted and names the device from the
        // initiation.
        val genuine = confirmation.copy(deviceKeyConfirmation = computeKeyConfirmation(keys, stage2, RemoteKeyParty.DEVICE))
        assertEquals("device-1", assertIs<HandshakeConfirmResult.Accepted>(engine.processConfirmation(genuine)).deviceId)
    }

    @Test
    fun `a sealed frame opens once, and an altered, replayed or misbound frame is refused`() {
        // Fixed inputs are enough here because both engines receive the same key set.
        val keys = deriveSessionKeys("s-1", PROTOCOL, ByteArray(32) { 7 }, ByteArray(32), 1, "k-1")
        fun engine() = RemoteCryptoEngine("s-1", "host-1", "device-1").apply { installKeySet(keys) }
        // Host and peer share keys and ids, so the peer can open what the host seals.
        val (host, peer) = engine() to engine()
        val first = host.encrypt("hello".encodeToByteArray(), RemoteFrameType.COMMAND)
        val second = host.encrypt("again".encodeToByteArray(), RemoteFrameType.COMMAND)

        // A replaced authentication tag fails authentication.
        assertTrue(peer.decrypt(second.copy(authenticationTag = Base64.getEncoder().encodeToString(ByteArray(16)))).isFailure)
        // A frame moved to another session id is refused even though its ciphertext is untouched.
        assertTrue(peer.decrypt(second.copy(sessionId = "s-2")).isFailure)
        assertContentEquals("hello".encodeToByteArray(), peer.decrypt(first).getOrThrow())
        // Opening the same frame a second time fails, so a replay is refused.
        assertTrue(peer.decrypt(first).isFailure)
    }

    /**
     * Reports itself unavailable, returns nothing on retrieve and throws if anything tries to
     * store.
     */
    private object NoStore : SecureCredentialStore {
        override val storageNamespace = "test"
        override fun isAvailable() = false
        override fun store(connectionId: String, blob: String) = error("not used")
        override fun retrieve(ref: String): String? = null
        override fun remove(ref: String) = Unit
    }

    private companion object {
        const val PROTOCOL = "colter-remote-handshake-v1"
    }
}
