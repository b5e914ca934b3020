package app.host.account

import app.host.get
import app.host.hostApp
import app.host.json
import app.host.postJson
import app.host.text
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue

// Runs in its own surefire execution (pom.xml; skipped in the others): a fresh data directory, and the control plane set to
// a loopback server that this test serves, which grants a session to any email and password.
class FirstSignInWorkspaceTest {
    @Test
    fun `the first sign-in on a fresh data directory adopts the local workspace`() {
        // The port must match the configured control-plane URL exactly; in any other execution the
        // test is skipped, not failed.
        assumeTrue(System.getenv("COLTER_CONTROL_PLANE_URL") == "http://127.0.0.1:18790", "runs in the first-sign-in execution")
        val controlPlane = HttpServer.create(InetSocketAddress("127.0.0.1", 18790), 0).apply {
            createContext("/account/auth/sign-in") { exchange ->
                val grant = """{"accountId":"acct-1","email":"you@example.test","personalWorkspaceId":"ws-1","accessToken":"at",
                    "refreshToken":"rt","accessTokenExpiresAtMillis":${System.currentTimeMillis() + 3_600_000},"sessionFamilyId":"fam-1"}"""
                // The content length is the grant's character count, which equals its byte count
                // only because the grant is ASCII.
                exchange.sendResponseHeaders(200, grant.length.toLong())
                exchange.responseBody.use { it.write(grant.toByteArray()) }
            }
            start()
        }
        try {
            hostApp {
                val signIn = client.postJson("/api/account/auth/native/sign-in", """{"email":"you@example.test","password":"pw"}""")
                assertEquals(HttpStatusCode.OK, signIn.status)
                // Past the workspace-ownership check, an unknown instruction is simply not found.
                val execution = client.get("/api/instructions/no-such-instruction/execution")
                assertEquals(HttpStatusCode.NotFound to "NOT_FOUND", execution.status to execution.json()["code"].text)
            }
        } finally {
            // Stopping in finally frees the fixed port even when an assertion fails.
            controlPlane.stop(0)
        }
    }
}
