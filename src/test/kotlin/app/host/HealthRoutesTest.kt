/*
 * Runs the plain module without hostApp's test seams, so the account gate is active. Health and
 * readiness must answer with 200, while another API call is refused.
 */
package app.host

import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HealthRoutesTest {
    @Test
    fun `health and readiness answer before sign-in while the rest of the API stays closed`() = testApplication {
        application { module() }
        val health = client.get("/api/health")
        assertEquals(HttpStatusCode.OK, health.status)
        // The reported session id must be the one HostRuntime holds.
        assertEquals("ok" to HostRuntime.sessionId, health.json()["status"].text to health.json()["sessionId"].text)
        val ready = client.get("/api/ready")
        assertEquals(HttpStatusCode.OK to "true", ready.status to ready.json()["ready"].text)
        // Signed out (or with no secure store) the account gate refuses every other API call.
        val closed = client.get("/api/conversations")
        // Either refusal is accepted: 401 when signed out, 503 when no secure store is present.
        assertTrue(closed.status in setOf(HttpStatusCode.Unauthorized, HttpStatusCode.ServiceUnavailable), "${closed.status}")
        assertTrue(closed.json()["code"].text in setOf("ACCOUNT_REQUIRED", "SECURE_STORAGE_UNAVAILABLE"))
    }
}
