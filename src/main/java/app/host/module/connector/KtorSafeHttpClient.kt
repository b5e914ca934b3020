/*
 * Sends outbound HTTP calls only to base URLs registered in trustedBases, which a request selects
 * through a header. execute resolves the trusted base and may swap in an override base that must
 * pass the host-suffix and SsrfGuard checks. It then joins the relative path, checks the final URL
 * with SsrfGuard and streams the body under a byte limit. Rejections come back as status 400
 * responses and I/O failures as status 0. The shared Ktor client does not follow redirects, and
 * close releases it.
 */
package app.host.module.connector

import app.host.model.ssrf.SsrfGuard
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException

/**
 * maxResponseBytes is the body cap used when the trusted base sets no responseLimitBytes, and it
 * must be between 1 and 8_388_608 bytes.
 */
class KtorSafeHttpClient(
    private val trustedBases: Map<String, TrustedBaseUrl>,
    private val maxResponseBytes: Int = 1_048_576,
    private val client: HttpClient = HttpClient(CIO) {
        /**
         * Redirects are not followed, so every host contacted is one that passed the SSRF checks.
         */
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
    },
) : SafeHttpClient {

    init {
        require(maxResponseBytes in 1..8_388_608)
    }

    // Any rejection made before a network call returns status 400 with a JSON error body.
    override suspend fun execute(request: SafeHttpRequest): SafeHttpResponse {
        val trusted = resolveTrustedBase(request)
            ?: return SafeHttpResponse(400, emptyMap(), """{"error":"SSRF_REJECTED","message":"no trusted base URL for request"}""")

        // An override replaces the trusted base only after validateOverrideUrl approves it. A
        // rejected override ends the request and does not fall back to the base.
        val effectiveBaseUrl = request.trustedBaseOverrideUrl?.let { override ->
            if (validateOverrideUrl(override, trusted) == null) {
                return SafeHttpResponse(400, emptyMap(), """{"error":"SSRF_REJECTED","message":"trusted base override host not permitted"}""")
            }
            override
        } ?: trusted.baseUrl

        val url = "${effectiveBaseUrl.trimEnd('/')}/${request.relativePath.trimStart('/')}"

        // The final joined URL is checked too, with the same allowPrivate setting as the trusted
        // base.
        val ssrf = SsrfGuard.validate(url, trusted.allowPrivate)
        if (ssrf is SsrfGuard.Result.Rejected) {
            return SafeHttpResponse(400, emptyMap(), """{"error":"SSRF_REJECTED","message":"${ssrf.reason}"}""")
        }

        val httpMethod = HttpMethod.parse(request.method.uppercase())
        val requestBuilder = HttpRequestBuilder().apply {
            url(url)
            method = httpMethod
            request.headers.forEach { (k, v) -> header(k, v) }
            request.body?.let {
                setBody(it)
            }
        }

        return try {
            HttpStatement(requestBuilder, client).execute { response ->
                val limit = trusted.responseLimitBytes ?: maxResponseBytes
                val channel = response.bodyAsChannel()
                val out = ByteArrayOutputStream(minOf(limit, 8_192))
                val buf = ByteArray(8_192)
                try {
                    // Reads at most one byte past the limit so an oversized body is detected.
                    while (true) {
                        val roomRemaining = limit - out.size()
                        // Asking for roomRemaining + 1 bytes keeps any read that fits, while a
                        // read that overshoots proves the body is too large. With limit 10 and 8
                        // bytes stored, up to 3 bytes are requested, and getting 3 throws.
                        val n = channel.readAvailable(buf, 0, minOf(buf.size, roomRemaining + 1))
                        if (n < 0) break
                        if (n <= roomRemaining) out.write(buf, 0, n)
                        else throw SafeHttpResponseTooLargeException(limit)
                    }
                } finally {
                    // The channel is cancelled both after a complete read and when the limit is
                    // exceeded.
                    channel.cancel(null)
                }
                SafeHttpResponse(
                    response.status.value,
                    response.headers.entries().associate { (k, v) ->
                        k to if (k.contains("auth", true) || k.contains("secret", true)) "[REDACTED]" else v.joinToString(",")
                    },
                    out.toString(Charsets.UTF_8),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation and the too-large error propagate to the caller, and only IOException
            // becomes a response.
            throw e
        } catch (e: SafeHttpResponseTooLargeException) {
            throw e
        } catch (e: IOException) {
            // Status 0 with an empty body marks a transport failure, and the last argument is true
            // only for a socket timeout.
            SafeHttpResponse(0, emptyMap(), "", e is SocketTimeoutException)
        }
    }

    private fun resolveTrustedBase(request: SafeHttpRequest): TrustedBaseUrl? {
        // A missing x-colter-trusted-base header or an unknown key yields null, and execute then
        // rejects the request.
        val baseRef = request.headers["x-colter-trusted-base"] ?: return null
        return trustedBases[baseRef]
    }

    private fun validateOverrideUrl(overrideUrl: String, trusted: TrustedBaseUrl): String? {
        // Returns the URL when it is accepted and null otherwise, so a base with no allowed
        // suffixes accepts no override.
        if (trusted.allowedHostSuffixes.isEmpty()) return null
        val uri = runCatching { URI(overrideUrl) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() != "https") return null
        val host = uri.host?.lowercase() ?: return null
        // A suffix matches the host exactly or at a dot boundary: suffix example.com accepts
        // api.example.com but not badexample.com.
        val allowed = trusted.allowedHostSuffixes.any { suffix ->
            host == suffix.lowercase() || host.endsWith(".${suffix.lowercase()}")
        }
        if (!allowed) return null
        val ssrf = SsrfGuard.validate(overrideUrl, trusted.allowPrivate)
        return if (ssrf is SsrfGuard.Result.Allowed) overrideUrl else null
    }

    fun close() { client.close() }
}
