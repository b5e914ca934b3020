/*
 * Drives the remote-access HTTP routes end to end: it enables remote access with a relay endpoint,
 * pairs a device, then disables remote access and reads the device back. The order matters,
 * because pairing happens while remote access is on and the final lookup reads the state that
 * disable left behind.
 */
package app.host.remote

import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class RemoteRoutesTest {
    @Test
    fun `remote access is enabled and disabled while a paired device stays trusted`() = hostApp {
        // A plain-http relay that is not loopback is never contacted.
        val relay = "http://relay.example.invalid"
        val enabled = client.postJson("/api/remote/enable", """{"relayEndpoint":"$relay"}""")
        assertEquals(HttpStatusCode.OK, enabled.status)
        val status = client.get("/api/remote/status").json()
        assertEquals("true" to relay, status["enabled"].text to status["relayEndpoint"].text)

        val deviceId = unique("phone")
        val paired = client.postJson("/api/remote/devices", """{"deviceId":"$deviceId","displayName":"Test phone"}""")
        // Pairing answers with the same hostId that the status call reported, so both routes
        // expose one host identity.
        assertEquals(HttpStatusCode.OK to status["hostId"].text, paired.status to paired.json()["hostId"].text)

        val disabled = client.post("/api/remote/disable").json()
        assertEquals("false" to relay, disabled["enabled"].text to disabled["relayEndpoint"].text)
        val device = client.get("/api/remote/devices").json().items.single { it["deviceId"].text == deviceId }
        // After disable the device is still listed, with LAN access kept and remote access turned
        // off.
        assertEquals(listOf("true", "false"), listOf(device["lanAllowed"].text, device["remoteAllowed"].text))
    }
}
