/*
 * Sends the auth and control-plane HTTP requests through one Ktor client with a 30 s request
 * timeout and a 10 s connect timeout. Each public method only shapes the body and content type and
 * hands off to send. send first checks the URL against the endpoint's pinned host, then issues the
 * request, and turns transport failures into a status-0 HttpResponseResult instead of throwing.
 */
package app.host.module.auth

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.nio.channels.UnresolvedAddressException
import java.nio.charset.StandardCharsets

/**
 * [HttpExecutor] over a Ktor client. A URL that is not http(s), carries user info, or whose host is not
 * the endpoint's expected host is refused before any network call.
 */
class KtorHttpExecutor(
    private val client: HttpClient = HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
    },
) : HttpExecutor {

    override suspend fun get(endpoint: TrustedEndpoint, headers: Map<String, String>): HttpResponseResult =
        send(endpoint, HttpMethod.Get, headers, null, null)

    override suspend fun postForm(
        endpoint: TrustedEndpoint,
        body: Map<String, String>,
        headers: Map<String, String>,
    ): HttpResponseResult {
        // Keys and values are form-encoded with URLEncoder, so a space becomes "+"; e.g. key "a b"
        // with value "c&d" gives a+b=c%26d.
        val encoded = body.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        return send(endpoint, HttpMethod.Post, headers, encoded, ContentType.Application.FormUrlEncoded)
    }

    override suspend fun postJson(
        endpoint: TrustedEndpoint,
        body: String,
        headers: Map<String, String>,
    ): HttpResponseResult = send(endpoint, HttpMethod.Post, headers, body, ContentType.Application.Json)

    override suspend fun putJson(
        endpoint: TrustedEndpoint,
        body: String,
        headers: Map<String, String>,
    ): HttpResponseResult = send(endpoint, HttpMethod.Put, headers, body, ContentType.Application.Json)

    private suspend fun send(
        endpoint: TrustedEndpoint,
        method: HttpMethod,
        headers: Map<String, String>,
        body: String?,
        contentType: ContentType?,
    ): HttpResponseResult {
        // This check runs outside the try, so a URL that fails it throws IllegalArgumentException
        // to the caller and no request is made.
        requireTrusted(endpoint)
        return try {
            val response = client.request(HttpRequestBuilder().apply {
                url(endpoint.url)
                this.method = method
                // A caller's Content-Type header is dropped in any letter case, so the content
                // type can only come from the TextContent body set below.
                headers.forEach { (k, v) ->
                    if (!k.equals("Content-Type", ignoreCase = true)) header(k, v)
                }
                if (body != null && contentType != null) setBody(TextContent(body, contentType))
            })
            HttpResponseResult(status = response.status.value, body = response.bodyAsText())
        } catch (e: HttpRequestTimeoutException) {
            // This catch comes ahead of the IOException catch, so a Ktor request timeout is always
            // flagged timedOut.
            HttpResponseResult(0, "", timedOut = true)
        } catch (e: IOException) {
            // Other I/O errors count as a timeout only when they are a SocketTimeoutException;
            // every failure case returns status 0 with an empty body.
            HttpResponseResult(0, "", timedOut = e is SocketTimeoutException)
        } catch (e: UnresolvedAddressException) {
            // A host name that cannot be resolved is reported as a plain transport failure, not a
            // timeout.
            HttpResponseResult(0, "", timedOut = false)
        }
    }

    private fun requireTrusted(endpoint: TrustedEndpoint) {
        val uri = URI(endpoint.url)
        val scheme = uri.scheme?.lowercase()
        require(scheme == "https" || scheme == "http") { "Only http(s) endpoints are allowed" }
        require(uri.userInfo == null) { "Credentials in URL are forbidden" }
        require(uri.host != null && uri.host.equals(endpoint.expectedHost, ignoreCase = true)) {
            "Target host ${uri.host} does not match expected trusted host ${endpoint.expectedHost}"
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    // Closes the client, including one passed to the constructor.
    fun close() { client.close() }
}
