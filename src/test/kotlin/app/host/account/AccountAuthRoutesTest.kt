/*
 * Runs the plain module with no control plane configured. Checks that sign-in config reports
 * unconfigured and the account reports signed out. Also checks that portal sign-in is refused and
 * that registration is not mounted.
 */
package app.host.account

import app.host.get
import app.host.json
import app.host.module
import app.host.postJson
import app.host.text
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class AccountAuthRoutesTest {
    // No control plane or portal is configured in the test environment.
    @Test
    fun `without a control plane sign-in is unconfigured and portal posts are not relayed`() = testApplication {
        // No test seams are used, so the real account gate and auth routes answer.
        application { module() }
        assertEquals("false", client.get("/api/auth/config").json()["configured"].text)
        assertEquals("false", client.get("/api/portal/auth/config").json()["configured"].text)
        assertEquals("signed-out", client.get("/api/account/auth/status").json()["kind"].text)

        val signIn = client.postJson("/api/portal/auth/sign-in", """{"email":"a@example.com","password":"pw"}""")
        // Refused with 503 and code CONTROL_PLANE_UNAVAILABLE rather than being relayed.
        assertEquals(HttpStatusCode.ServiceUnavailable to "CONTROL_PLANE_UNAVAILABLE", signIn.status to signIn.json()["code"].text)
        // Native registration is off, so its route is not mounted.
        assertEquals(HttpStatusCode.NotFound, client.postJson("/api/portal/register", "{}").status)
    }
}
