/*
 * Checks that the diagnostics export counts providers without exposing a provider's label or
 * endpoint. Also checks that the shell state agrees with the host session, the version and the
 * remote status route.
 */
package app.host

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class DiagnosticsRoutesTest {
    @Test
    fun `the diagnostics export counts a provider but leaves out its label and endpoint`() = hostApp {
        // Read first so the check is relative to whatever providers already exist.
        val before = client.get("/api/diagnostics/export").json()["counts"]["providers"].text.toInt()
        val label = unique("Secret lab box")
        client.postJson(
            "/api/providers",
            """{"idempotencyKey":"${unique("k")}","type":"OLLAMA","label":"$label","endpoint":"http://127.0.0.1:7","privacyClassification":"LOCAL_ONLY"}""",
        )
        val export = client.get("/api/diagnostics/export")
        assertEquals(HttpStatusCode.OK, export.status)
        val body = export.bodyAsText()
        assertEquals(before + 1, export.json()["counts"]["providers"].text.toInt())
        // The full body is the failure message, so a leak shows where it occurred.
        assertFalse(label in body || "127.0.0.1:7" in body, body)
    }

    @Test
    fun `the shell state reports this host session and the remote device count`() = hostApp {
        val shell = client.get("/api/shell/state")
        assertEquals(HttpStatusCode.OK, shell.status)
        val state = shell.json()
        // Session id and version are compared as one pair.
        assertEquals(HostRuntime.sessionId to ColterVersion.VERSION, state["hostSessionId"].text to state["version"].text)
        val devices = client.get("/api/remote/status").json()["trustedDevices"].items.size
        // The shell's device count is compared as text with the number of trusted devices listed
        // by /api/remote/status.
        assertEquals("$devices", state["remote"]["trustedDevices"].text)
    }
}
