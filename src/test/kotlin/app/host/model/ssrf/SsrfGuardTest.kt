package app.host.model.ssrf

import app.host.module.connector.KtorSafeHttpClient
import app.host.module.connector.SafeHttpRequest
import app.host.module.connector.TrustedBaseUrl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

// Literal addresses only: the guard is given them as input, nothing is contacted.
class SsrfGuardTest {
    /**
     * Only the Rejected type is asserted, not its reason, so these cases pin down that a URL fails
     * but not why.
     */
    private fun rejected(url: String, allowPrivate: Boolean) = assertIs<SsrfGuard.Result.Rejected>(SsrfGuard.validate(url, allowPrivate))

    @Test
    fun `metadata and link-local addresses are refused even for local providers`() {
        rejected("http://169.254.169.254/latest/meta-data", allowPrivate = true)
        rejected("https://[fe80::1]/", allowPrivate = true)
        rejected("http://0.0.0.0:11434", allowPrivate = true)
    }

    @Test
    fun `cloud providers may not reach private or loopback addresses, nor use plain http`() {
        rejected("https://10.0.0.1/v1", allowPrivate = false)
        rejected("https://127.0.0.1/v1", allowPrivate = false)
        rejected("https://100.64.0.1/v1", allowPrivate = false)
        // An IPv4-mapped IPv6 literal is refused like the private IPv4 address it wraps.
        rejected("https://[::ffff:192.168.1.1]/v1", allowPrivate = false)
        // A public address is still refused over plain http when allowPrivate is false.
        rejected("http://203.0.113.10/v1", allowPrivate = false)
        // Embedded user info is refused even with https to a public address.
        rejected("https://user:pw@203.0.113.10/v1", allowPrivate = false)
    }

    @Test
    fun `local providers may use loopback and private addresses`() {
        assertEquals(SsrfGuard.Result.Allowed, SsrfGuard.validate("http://127.0.0.1:11434", allowPrivate = true))
        assertEquals(SsrfGuard.Result.Allowed, SsrfGuard.validate("http://192.168.1.20:11434", allowPrivate = true))
        // The one allowed case with allowPrivate false is https to a public address.
        assertEquals(SsrfGuard.Result.Allowed, SsrfGuard.validate("https://203.0.113.10/v1", allowPrivate = false))
    }

    @Test
    fun `a trusted base's redirect is handed back, not followed past the guard`() {
        // A loopback stand-in: /old answers 302 to /new, which would answer 200.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/old") { it.responseHeaders.add("Location", "/new"); it.sendResponseHeaders(302, -1); it.close() }
            createContext("/new") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        try {
            val client = KtorSafeHttpClient(mapOf("local" to TrustedBaseUrl("http://127.0.0.1:${server.address.port}", allowPrivate = true)))
            // The header value matches the key "local" in the client's map of trusted bases.
            val response = runBlocking { client.execute(SafeHttpRequest("GET", "/old", mapOf("x-colter-trusted-base" to "local"))) }
            // A 302 here means the client returned the redirect itself, since following it to /new
            // would have answered 200.
            assertEquals(302, response.status)
        } finally {
            // stop(0) shuts the server without delay, and sits in finally so that it also runs
            // when an assertion fails.
            server.stop(0)
        }
    }
}
