/*
 * Tests RemoteSessionManager against a real database in a temp directory, with a clock the test
 * advances by hand. Each test creates a session, installs keys derived from fixed inputs, and
 * sends through a stub transport that only records frames. The recorded frames can then be
 * decrypted or fed back into the manager. Sending needs installed keys and the ACTIVE state, and
 * the tests reach ACTIVE by assigning the session's state directly.
 */
package app.host.remote.session

import app.host.persistence.Database
import app.host.remote.crypto.RemoteCryptoEngine
import app.host.remote.crypto.deriveSessionKeys
import app.host.remote.persistence.RemoteRegistrationRepository
import app.host.remote.transport.RemoteHostTransport
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportHandle
import app.shared.domain.RemoteTransportMode
import app.shared.domain.statemachine.RemoteSessionEvent
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.io.TempDir

class RemoteSessionManagerTest {
    @TempDir lateinit var dir: Path

    /**
     * The database opens on first use, which comes after JUnit has injected dir.
     */
    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }
    private var now = Instant.parse("2026-01-01T00:00:00Z")
    /**
     * The clock returns whatever now holds, so reassigning now moves time for the manager.
     */
    private val clock = object : Clock { override fun now() = now }

    @AfterTest fun close() = db.close()

    @Test
    fun `a handshake session sends only once active, in frames the device opens, and is dropped at its expiry`() = runBlocking {
        val manager = RemoteSessionManager(RemoteRegistrationRepository(db), clock)
        val sent = mutableListOf<RemoteEncryptedFrame>()
        val transport = object : RemoteHostTransport {
            // The transport records every frame and reports success, so sent shows exactly what
            // the manager handed to it.
            override suspend fun send(handle: RemoteTransportHandle, frame: RemoteEncryptedFrame) = Result.success(0L).also { sent += frame }
        }
        val handle = RemoteTransportHandle("h-1", RemoteTransportMode.REMOTE_RELAY, "device-1")
        // Both tests derive the same key set from fixed inputs, so a second engine given these
        // keys can open the host's frames.
        val keys = deriveSessionKeys("s-1", "colter-remote-handshake-v1", ByteArray(32) { 3 }, ByteArray(32), 1, "k-1")
        val session = manager.createSessionForHandshake("s-1", "host-1", "device-1", RemoteTransportMode.REMOTE_RELAY, expiresAt = now + 5.minutes)
        manager.installSessionKeys("s-1", keys).getOrThrow()
        suspend fun send() = manager.sendFrame("s-1", transport, handle, "ping".encodeToByteArray(), RemoteFrameType.COMMAND)

        // The session starts in CONFIGURING, so sending is refused even with keys installed, and
        // nothing reaches the transport.
        assertTrue(send().isFailure)
        // AUTHENTICATION_COMPLETE is not accepted from CONFIGURING, which is why ACTIVE is set by
        // hand below.
        assertTrue(manager.transition("s-1", RemoteSessionEvent.AUTHENTICATION_COMPLETE).isFailure)
        assertEquals(RemoteSessionState.CONFIGURING, session.state)
        assertEquals(emptyList(), sent)

        session.state = RemoteSessionState.ACTIVE
        assertTrue(send().isSuccess)
        // A separate engine with the same session, host and device ids and the same keys stands in
        // for the device and decrypts the one sent frame.
        val device = RemoteCryptoEngine("s-1", "host-1", "device-1").apply { installKeySet(keys) }
        assertContentEquals("ping".encodeToByteArray(), device.decrypt(sent.single()).getOrThrow())

        // Advancing to exactly expiresAt is enough: getSession returns null, and afterwards the
        // session object reads EXPIRED.
        now += 5.minutes
        assertNull(manager.getSession("s-1"))
        assertEquals(RemoteSessionState.EXPIRED, session.state)
        assertTrue(send().isFailure)
        // The send after expiry was refused, so the single earlier frame is still the only one
        // recorded.
        assertEquals(1, sent.size)
    }

    @Test
    fun `a frame the host sent is refused when it comes back to the host`() = runBlocking {
        val manager = RemoteSessionManager(RemoteRegistrationRepository(db), clock)
        val sent = mutableListOf<RemoteEncryptedFrame>()
        val transport = object : RemoteHostTransport {
            override suspend fun send(handle: RemoteTransportHandle, frame: RemoteEncryptedFrame) = Result.success(0L).also { sent += frame }
        }
        val keys = deriveSessionKeys("s-1", "colter-remote-handshake-v1", ByteArray(32) { 3 }, ByteArray(32), 1, "k-1")
        // Here ACTIVE is set before the keys are installed, and installSessionKeys still succeeds.
        manager.createSessionForHandshake("s-1", "host-1", "device-1", RemoteTransportMode.REMOTE_RELAY).state = RemoteSessionState.ACTIVE
        manager.installSessionKeys("s-1", keys).getOrThrow()
        val handle = RemoteTransportHandle("h-1", RemoteTransportMode.REMOTE_RELAY, "device-1")
        manager.sendFrame("s-1", transport, handle, "ping".encodeToByteArray(), RemoteFrameType.COMMAND).getOrThrow()

        // A frame the host encrypted for the device is refused when handed back to receiveFrame,
        // even though it uses the same session keys.
        assertTrue(manager.receiveFrame("s-1", sent.single()).isFailure)
    }
}
