/*
 * Sends a single-turn, non-streaming chat request to a local model server over HTTP and returns
 * the trimmed reply text. isReachable probes the tags endpoint with its own three-second timeout
 * and turns any exception into false. generateGroundedAnswer builds the JSON payload, posts it to
 * the chat endpoint with the configurable timeout and reads message.content from the response.
 * Both methods share the injected HttpClient, whose five-second connect timeout applies to every
 * request, and the same base URL.
 */
package app.host.attachment

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class OllamaMultimodalModelInvoker(
    private val baseUrl: String = "http://127.0.0.1:11436",
    private val timeout: Duration = Duration.ofSeconds(90),
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build(),
) : MultimodalModelInvoker {

    private val json = Json { ignoreUnknownKeys = true }

    fun isReachable(): Boolean = try {
        // trimEnd('/') keeps a base URL given with a trailing slash from producing a double slash
        // before the path.
        val req = HttpRequest.newBuilder(URI.create("${baseUrl.trimEnd('/')}/api/tags"))
            .timeout(Duration.ofSeconds(3))
            .GET()
            .build()
        val resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString())
        resp.statusCode() in 200..299
    } catch (e: Exception) {
        false
    }

    override suspend fun generateGroundedAnswer(
        modelId: String,
        prompt: String,
        modality: MultimodalModality,
        mimeType: String,
        rawBytes: ByteArray,
        extractedPdf: ExtractedPdfContent?,
    ): String {
        val payload = buildJsonObject {
            put("model", modelId)
            put("stream", false)
            putJsonObject("options") {
                // Temperature 0.0 asks for the least varied output, and num_predict caps the reply
                // at 160 generated tokens.
                put("temperature", 0.0)
                put("num_predict", 160)
            }
            putJsonArray("messages") {
                add(
                    buildJsonObject {
                        put("role", "user")
                        put("content", prompt)
                        // Only IMAGE modality attaches bytes, Base64-encoded as the single entry
                        // of the images array on the user message.
                        if (modality == MultimodalModality.IMAGE) {
                            putJsonArray("images") {
                                add(JsonPrimitive(Base64.getEncoder().encodeToString(rawBytes)))
                            }
                        }
                    }
                )
            }
        }

        val request = HttpRequest.newBuilder(URI.create("${baseUrl.trimEnd('/')}/api/chat"))
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
            .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status outside 200..299 throws with the status and body, so a 404 surfaces as an
        // IllegalStateException, not an empty answer.
        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("Ollama multimodal HTTP ${response.statusCode()}: ${response.body()}")
        }
        val parsed = json.parseToJsonElement(response.body()).jsonObject
        // A missing message object or content field yields an empty string. A body that is not
        // JSON still throws from parseToJsonElement.
        val content = parsed["message"]?.jsonObject
            ?.get("content")
            ?.jsonPrimitive
            ?.content
            ?: ""
        return content.trim()
    }
}
