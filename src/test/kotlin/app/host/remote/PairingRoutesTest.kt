/*
 * Starts only the pairing module with a fresh token issuer and checks that a wrong manual code is
 * answered 403 FORBIDDEN.
 */
package app.host.remote

import app.host.HostRuntime
import app.host.get
import app.host.json
import app.host.pairingModule
import app.host.postJson
import app.host.text
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class PairingRoutesTest {
    @Test
    fun `the pairing listener refuses a wrong manual code`() = testApplication {
        val tokens = PairingTokenIssuer()
        val code = tokens.credentials().manualCode
        // Each digit is replaced by the next one, wrapping 9 to 0, so every position differs; for
        // example "4829" becomes "5930".
        val wrong = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        application { pairingModule(HostRuntime.remoteRuntime, tokens) }
        val refused = client.postJson("/api/pairing/manual", """{"code":"$wrong"}""")
        assertEquals(HttpStatusCode.Forbidden to "FORBIDDEN", refused.status to refused.json()["code"].text)
    }
}
