/*
 * Checks that RemoteHandshakeEngine.processInitiation turns a signed device initiation into a
 * Responded result or into a Rejected one that carries a failure code. The initiation helper
 * builds a request signed with the device's Ed25519 key. The initiate helper passes it to one
 * shared engine, with trust flags that default to a fully permitted device, and refusal pulls out
 * the reason code. Within a test every call goes to the same engine instance, so a handshake id
 * that was answered earlier is seen again.
 */
package app.host.remote.crypto

import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteSessionCapabilities
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock

class RemoteHandshakeEngineTest {
    private val b64 = Base64.getEncoder()
    /**
     * The engine is given a credential store that reports itself unavailable and keeps nothing.
     */
    private val engine = RemoteHandshakeEngine(NoStore)
    private val host = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val device = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    private fun initiation(handshakeId: String = "hs-1", credentialVersion: Int = 2): RemoteHandshakeInitiation {
        val created = Clock.System.now()
        val unsigned = RemoteHandshakeInitiation(
            protocolVersion = "colter-remote-handshake-v1", handshakeId = handshakeId, sessionId = "s-1", hostRoutingId = "h",
            deviceRoutingId = "d", deviceId = "device-1", deviceCredentialVersion = credentialVersion,
            deviceLongTermPublic = b64.encodeToString(device.public.encoded),
            deviceEphemeralPublic = b64.encodeToString(KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded),
            deviceNonce = "bm9uY2U=", requestedCapabilities = RemoteSessionCapabilities(maxFrameSizeBytes = 65_536, maxBatchSize = 10),
            requestedLifetimeSeconds = 3_600, created = created, expiry = created + 5.minutes, deviceIdentityProof = "",
        )
        // The proof signs the stage-1 transcript of the request built before the proof is set. The
        // copy then attaches that proof without changing any other field.
        return unsigned.copy(deviceIdentityProof = signEd25519(device.private, RemoteHandshakeTranscript.stage1(unsigned)))
    }

    /**
     * Every flag defaults to the permitted value, and the host expects credential version 2, which
     * matches the initiation default. A call with no arguments therefore describes a device that
     * should be accepted.
     */
    private fun initiate(
        initiation: RemoteHandshakeInitiation = initiation(),
        trusted: Boolean = true, suspended: Boolean = false, revoked: Boolean = false, authorized: Boolean = true,
    ) = engine.processInitiation(
        initiation, "host-1", 1, host.private, b64.encodeToString(host.public.encoded),
        isDeviceTrusted = trusted, isDeviceSuspended = suspended, isDeviceRevoked = revoked, isRemoteAuthorized = authorized,
        expectedDeviceCredentialVersion = 2,
    )

    private fun refusal(result: HandshakeResponseResult) = assertIs<HandshakeResponseResult.Rejected>(result).failure.reasonCode

    @Test
    fun `an untrusted, revoked, suspended, unauthorised or stale device is refused, and a handshake id is answered once`() {
        assertEquals(RemoteHandshakeFailureCode.DEVICE_NOT_TRUSTED, refusal(initiate(trusted = false)))
        // With both revoked and suspended set, the expected code is DEVICE_REVOKED, so revocation
        // takes precedence over suspension.
        assertEquals(RemoteHandshakeFailureCode.DEVICE_REVOKED, refusal(initiate(revoked = true, suspended = true)))
        assertEquals(RemoteHandshakeFailureCode.DEVICE_SUSPENDED, refusal(initiate(suspended = true)))
        assertEquals(RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED, refusal(initiate(authorized = false)))
        // Credential version 1 against the expected 2 yields a mismatch, even though the signature
        // is valid.
        assertEquals(RemoteHandshakeFailureCode.DEVICE_CREDENTIAL_VERSION_MISMATCH, refusal(initiate(initiation(credentialVersion = 1))))

        // Every refused call above reused the id hs-1, yet this first permitted call still
        // responds. The identical call right after it is then refused as a replay.
        assertIs<HandshakeResponseResult.Responded>(initiate())
        assertEquals(RemoteHandshakeFailureCode.HANDSHAKE_REPLAY, refusal(initiate()))
    }

    @Test
    fun `an expired initiation or another protocol version is refused`() {
        // The expiry is set one minute before creation, so the initiation is already past its
        // expiry when it is processed.
        val stale = initiation("hs-2").let { it.copy(expiry = it.created - 1.minutes) }
        assertEquals(RemoteHandshakeFailureCode.HANDSHAKE_EXPIRED, refusal(initiate(stale)))
        assertEquals(RemoteHandshakeFailureCode.UNSUPPORTED_PROTOCOL, refusal(initiate(initiation("hs-3").copy(protocolVersion = "colter-remote-handshake-v0"))))
    }

    /**
     * This stub store fails if store is ever reached, finds nothing on retrieve, and ignores
     * remove.
     */
    private object NoStore : SecureCredentialStore {
        override val storageNamespace = "test"
        override fun isAvailable() = false
        override fun store(connectionId: String, blob: String) = error("not used")
        override fun retrieve(ref: String): String? = null
        override fun remove(ref: String) = Unit
    }
}
