/*
 * Adapts the Anthropic Messages API to ModelProviderAdapter. Health checks and discovery both
 * fetch the models endpoint. Every chat variant goes through the private chat flow, which posts
 * one streaming messages request and turns its server-sent event lines into ModelStreamEvent
 * values. The text-only variants filter that flow down to text deltas, while streamChatWithUsage
 * passes the closing Usage event through as well. Headers are rebuilt for each request, so the
 * apiKey supplier is read on every call, and all models share the fixed CLAUDE capabilities.
 */
package app.host.provider

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.ModelUsageDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The Anthropic Messages API: /v1/models for health and discovery, /v1/messages with SSE for chat. */
class AnthropicModelProviderAdapter(
    private val config: ProviderConfig,
    private val apiKey: () -> String?,
) : ModelProviderAdapter {
    override val providerId: String get() = config.id
    override val type: ProviderType get() = config.type
    override val executionLocation: ExecutionLocation get() = config.executionLocation
    override val privacyClassification: PrivacyClassification get() = config.privacyClassification

    private val base = (config.endpoint ?: ANTHROPIC_ENDPOINT).trimEnd('/').removeSuffix("/v1")

    override suspend fun checkHealth(): HealthResult {
        // Latency is reported in milliseconds from nanoTime; for example, 12_500_000 ns becomes 12
        // ms after the integer division.
        val started = System.nanoTime()
        return try {
            ProviderHttp.getJson("$base/v1/models", headers())
            HealthResult(HealthStatus.ONLINE, "Anthropic is reachable", (System.nanoTime() - started) / 1_000_000)
        } catch (failure: ProviderHttp.ProviderHttpException) {
            // An HTTP error status means the host answered. A 401 or 403 is reported as
            // UNAVAILABLE and any other status as DEGRADED, and both keep the measured latency.
            val status = if (failure.status == 401 || failure.status == 403) HealthStatus.UNAVAILABLE else HealthStatus.DEGRADED
            HealthResult(status, ProviderHttp.reason(failure), (System.nanoTime() - started) / 1_000_000)
        } catch (failure: Exception) {
            // Any other exception is reported as OFFLINE with a null latency, which is how
            // HealthResult marks a provider that did not answer.
            HealthResult(HealthStatus.OFFLINE, "Anthropic is not reachable: ${ProviderHttp.reason(failure)}", null)
        }
    }

    /**
     * Entries without a string id are skipped, a missing display_name falls back to the id, and a
     * missing "data" array gives an empty list. Every listed model gets the CLAUDE capabilities
     * and CONTEXT_WINDOW, whatever the API reports.
     */
    override suspend fun listModels(): List<DiscoveredModel> =
        ProviderHttp.getJson("$base/v1/models", headers()).jsonObject["data"]?.jsonArray.orEmpty().mapNotNull { entry ->
            val id = entry.jsonObject["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val name = entry.jsonObject["display_name"]?.jsonPrimitive?.contentOrNull ?: id
            DiscoveredModel(id, name, CLAUDE, CONTEXT_WINDOW)
        }

    /**
     * Only text deltas pass through; the Usage event from chat is dropped here.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> =
        chat(modelId, prompt, emptyList()).filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> = chat(modelId, prompt, emptyList())

    override fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String> =
        chat(modelId, prompt, images).filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

    override suspend fun supportsVision(modelId: String): Boolean = capabilities(modelId).vision

    // Every model the Messages API serves accepts image input and tool definitions.
    override suspend fun capabilities(modelId: String): ModelCapabilityDto = CLAUDE

    /**
     * The request holds one user message whose content lists the image blocks first, in the given
     * order, and the text block last. The flow is cold, so nothing is sent until it is collected.
     */
    private fun chat(modelId: String, prompt: String, images: List<ProviderImage>): Flow<ModelStreamEvent> = flow {
        val body = buildJsonObject {
            put("model", modelId)
            put("max_tokens", MAX_OUTPUT_TOKENS)
            put("stream", true)
            putJsonArray("messages") {
                add(buildJsonObject {
                    put("role", "user")
                    put("content", buildJsonArray {
                        images.forEach { image ->
                            add(buildJsonObject {
                                put("type", "image")
                                putJsonObject("source") {
                                    put("type", "base64"); put("media_type", image.mimeType); put("data", image.base64Data)
                                }
                            })
                        }
                        add(buildJsonObject { put("type", "text"); put("text", prompt) })
                    })
                })
            }
        }
        // These counters are filled in by stream events as they arrive and read only after the
        // stream ends.
        var input: Int? = null
        var cached: Int? = null
        var output: Int? = null
        // Lines that do not start with "data:", such as event names and blank separators, are
        // skipped; only the JSON after the prefix is parsed.
        ProviderHttp.postStreaming("$base/v1/messages", headers(), body) { line ->
            if (!line.startsWith("data:")) return@postStreaming
            val event = ProviderHttp.json.parseToJsonElement(line.removePrefix("data:").trim()).jsonObject
            // message_start supplies the input and cache-read counts, and text_delta blocks emit
            // their non-empty text. When several message_delta events carry output_tokens, the
            // last one wins. An error event ends the flow with its message, and any other event
            // type is ignored.
            when (event["type"]?.jsonPrimitive?.contentOrNull) {
                "message_start" -> (event["message"]?.jsonObject?.get("usage") as? JsonObject)?.let { usage ->
                    input = usage["input_tokens"]?.jsonPrimitive?.intOrNull
                    cached = usage["cache_read_input_tokens"]?.jsonPrimitive?.intOrNull
                }
                "content_block_delta" -> (event["delta"] as? JsonObject)?.takeIf { it["type"]?.jsonPrimitive?.contentOrNull == "text_delta" }
                    ?.get("text")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { emit(ModelStreamEvent.Text(it)) }
                "message_delta" -> (event["usage"] as? JsonObject)?.get("output_tokens")?.jsonPrimitive?.intOrNull?.let { output = it }
                "error" -> throw IllegalStateException(
                    (event["error"] as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull ?: "Anthropic stream failed",
                )
            }
        }
        // A Usage event is emitted only when both input and output counts were seen; the cached
        // count may still be null.
        val inputTokens = input
        val outputTokens = output
        if (inputTokens != null && outputTokens != null) emit(ModelStreamEvent.Usage(ModelUsageDto(inputTokens, outputTokens, cached)))
    }

    /**
     * The version header is always sent, and x-api-key is added only when the supplier returns a
     * key.
     */
    private fun headers(): Map<String, String> = buildMap {
        put("anthropic-version", API_VERSION)
        apiKey()?.let { put("x-api-key", it) }
    }

    private companion object {
        const val ANTHROPIC_ENDPOINT = "https://api.anthropic.com"
        const val API_VERSION = "2023-06-01"
        /**
         * Sent as max_tokens on every chat request, so each reply is capped at this many output
         * tokens.
         */
        const val MAX_OUTPUT_TOKENS = 4096
        const val CONTEXT_WINDOW = 200_000
        /**
         * Returned both for discovery and by capabilities(), whatever the model id.
         */
        val CLAUDE = ModelCapabilityDto(
            textGeneration = true, reasoning = false, vision = true, tools = true, jsonMode = false, streaming = true,
        )
    }
}
