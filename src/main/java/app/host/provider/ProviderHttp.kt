package app.host.provider

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The HTTP plumbing shared by the provider adapters. Redirects are not followed, so a provider
 * cannot bounce the host to an address the SSRF guard would have refused.
 */
internal object ProviderHttp {
    /**
     * Unknown keys are ignored so that extra fields in provider answers do not break parsing.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    val client: HttpClient by lazy {
        HttpClient(CIO) {
            followRedirects = false
            // Non-2xx answers come back as responses, so the helpers below can turn them into
            // ProviderHttpException with the body text.
            expectSuccess = false
            install(HttpTimeout) {
                // Connecting may take 10 s, a stream may be silent for 120 s between reads, and a
                // whole request, streaming included, ends after 600 s.
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 120_000
                requestTimeoutMillis = 600_000
            }
        }
    }

    /**
     * It extends IOException, so callers catching IOException catch HTTP failures too.
     */
    class ProviderHttpException(val status: Int, message: String) : IOException(message)

    /** GETs [url] and parses the JSON body; a non-2xx answer throws [ProviderHttpException]. */
    suspend fun getJson(url: String, headers: Map<String, String>): JsonElement {
        val response = client.get(url) { headers.forEach { (k, v) -> header(k, v) } }
        /**
         * The body is read before the status check so that its text can go into the failure
         * message.
         */
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw ProviderHttpException(response.status.value, failureText(response.status.value, text))
        return json.parseToJsonElement(text)
    }

    /** POSTs [body] and parses the JSON answer; a non-2xx answer throws [ProviderHttpException]. */
    suspend fun postJson(url: String, headers: Map<String, String>, body: JsonObject): JsonElement {
        val response = client.post(url) { jsonBody(headers, body) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw ProviderHttpException(response.status.value, failureText(response.status.value, text))
        return json.parseToJsonElement(text)
    }

    /**
     * POSTs [body] and hands every line of the streamed answer to [onLine] as it arrives (SSE
     * "data:" lines and NDJSON lines alike). A non-2xx answer throws [ProviderHttpException].
     */
    suspend fun postStreaming(
        url: String,
        headers: Map<String, String>,
        body: JsonObject,
        onLine: suspend (String) -> Unit,
    ) {
        // execute keeps the response open while the body is read line by line instead of buffering
        // it whole.
        client.preparePost(url) { jsonBody(headers, body) }.execute { response ->
            if (!response.status.isSuccess()) {
                throw ProviderHttpException(response.status.value, failureText(response.status.value, response.bodyAsText()))
            }
            val channel = response.bodyAsChannel()
            while (true) {
                // A null line marks the end of the stream. Blank lines, such as SSE event
                // separators, are dropped.
                val line = channel.readUTF8Line() ?: break
                if (line.isNotBlank()) onLine(line)
            }
        }
    }

    private fun HttpRequestBuilder.jsonBody(headers: Map<String, String>, body: JsonObject) {
        headers.forEach { (k, v) -> header(k, v) }
        contentType(ContentType.Application.Json)
        setBody(json.encodeToString(JsonObject.serializer(), body))
    }

    // Provider error bodies can echo request content; only a bounded prefix is kept.
    private fun failureText(status: Int, body: String): String =
        "provider answered HTTP $status" + body.trim().take(300).let { if (it.isEmpty()) "" else ": $it" }

    /** The message of a failure, without stack or class noise, for health and test reports. */
    fun reason(failure: Throwable): String = when (failure) {
        is ProviderHttpException -> failure.message ?: "provider answered HTTP ${failure.status}"
        else -> failure.message?.take(300) ?: failure.javaClass.simpleName
    }
}
