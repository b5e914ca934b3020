package app.host.commercial

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration

/**
 * The host's own transport to the LinkedIn (and Meta Graph) REST APIs over java.net.http.
 * Only https URLs are sent; anything else is refused before a connection is made. Redirects are
 * not followed, so a bearer token never travels to another host.
 */
class JdkLinkedInTransport(
    private val timeout: Duration = Duration.ofSeconds(20),
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build(),
) : LinkedInTransport {

    /**
     * Keeps status and body and drops the response headers.
     */
    override fun postJson(url: String, headers: Map<String, String>, body: String): Pair<Int, String> {
        val response = postJsonResponse(url, headers, body)
        return response.status to response.body
    }

    override fun postJsonResponse(url: String, headers: Map<String, String>, body: String): LinkedInTransportResponse {
        val request = requestFor(url, headers)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
            .build()
        return send(request)
    }

    override fun get(url: String, headers: Map<String, String>): Pair<Int, String> {
        val response = send(requestFor(url, headers).GET().build())
        return response.status to response.body
    }

    private fun requestFor(url: String, headers: Map<String, String>): HttpRequest.Builder {
        val uri = URI.create(url)
        // A null scheme compares as not https, and a URL with no host is refused. Both throw
        // IllegalArgumentException before any connection, as does a malformed URL in URI.create.
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
            "Refusing a non-https provider URL."
        }
        val builder = HttpRequest.newBuilder(uri).timeout(timeout).header("Accept", "application/json")
        // setHeader replaces an existing value, so a caller's Accept header overrides the default.
        headers.forEach { (name, value) -> builder.setHeader(name, value) }
        return builder
    }

    private fun send(request: HttpRequest): LinkedInTransportResponse {
        // Blocks until the response arrives or the timeout passes. Non-2xx statuses are returned,
        // while I/O failures and timeouts throw.
        val response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        // One value per header name (the first), as the callers look headers up by name.
        val headers = response.headers().map()
            .mapNotNull { (name, values) -> values.firstOrNull()?.let { name to it } }
            .toMap()
        return LinkedInTransportResponse(status = response.statusCode(), body = response.body().orEmpty(), headers = headers)
    }
}
