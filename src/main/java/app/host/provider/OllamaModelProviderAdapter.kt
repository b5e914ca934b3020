/*
 * Wraps an Ollama server behind ModelProviderAdapter, with identity properties read straight from
 * ProviderConfig and all HTTP sent through ProviderHttp against a base URL fixed at construction.
 * Health and discovery both read the tags list. Discovery then asks show about each model for
 * capabilities and context window, and falls back to text-only defaults when show fails or lacks
 * those fields. Every chat entry point runs through one private cold flow that posts a single user
 * message and turns the NDJSON lines into Text events plus a final Usage event; the string
 * variants drop Usage.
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** An Ollama server: /api/tags for health and discovery, /api/show for capabilities, /api/chat (NDJSON) for chat. */
class OllamaModelProviderAdapter(private val config: ProviderConfig) : ModelProviderAdapter {
    override val providerId: String get() = config.id
    override val type: ProviderType get() = config.type
    override val executionLocation: ExecutionLocation get() = config.executionLocation
    override val privacyClassification: PrivacyClassification get() = config.privacyClassification

    private val base = (config.endpoint ?: DEFAULT_ENDPOINT).trimEnd('/')

    override suspend fun checkHealth(): HealthResult {
        // Latency is only reported on success, in whole milliseconds by truncating division:
        // 2,500,000 ns gives 2.
        val started = System.nanoTime()
        return try {
            // A missing "models" key counts as zero installed models rather than a failure.
            val count = ProviderHttp.getJson("$base/api/tags", emptyMap()).jsonObject["models"]?.jsonArray?.size ?: 0
            HealthResult(HealthStatus.ONLINE, "Ollama is reachable; $count model(s) installed", (System.nanoTime() - started) / 1_000_000)
        } catch (failure: Exception) {
            // Every exception lands here, non-2xx answers included, so any failure reads as
            // OFFLINE with no latency.
            HealthResult(HealthStatus.OFFLINE, "Ollama is not reachable: ${ProviderHttp.reason(failure)}", null)
        }
    }

    override suspend fun listModels(): List<DiscoveredModel> {
        // Unlike checkHealth, a failed tags request propagates to the caller.
        val models = ProviderHttp.getJson("$base/api/tags", emptyMap()).jsonObject["models"]?.jsonArray.orEmpty()
        return models.mapNotNull { entry ->
            val name = entry.jsonObject["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // A show failure is swallowed per model so one bad model doesn't empty the list;
            // listing N models costs N+1 requests.
            val show = runCatching { show(name) }.getOrNull()
            DiscoveredModel(
                id = name,
                displayName = name,
                capabilities = show?.let(::capabilitiesOf) ?: TEXT_ONLY,
                contextWindow = show?.let(::contextWindowOf) ?: DEFAULT_CONTEXT,
            )
        }
    }

    /**
     * Usage events are filtered out, so callers see only text deltas.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> =
        chat(modelId, prompt, emptyList()).filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection sends a new
     * request.
     */
    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> = chat(modelId, prompt, emptyList())

    override fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String> =
        chat(modelId, prompt, images).filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

    /**
     * Calls show, so an unreachable server or unknown model throws here instead of returning
     * false.
     */
    override suspend fun supportsVision(modelId: String): Boolean = capabilities(modelId).vision

    override suspend fun capabilities(modelId: String): ModelCapabilityDto = capabilitiesOf(show(modelId))

    /**
     * emit is called inside the suspend onLine callback, so events go to the collector as each
     * line is read.
     */
    private fun chat(modelId: String, prompt: String, images: List<ProviderImage>): Flow<ModelStreamEvent> = flow {
        val body = buildJsonObject {
            put("model", modelId)
            put("stream", true)
            putJsonArray("messages") {
                add(buildJsonObject {
                    put("role", "user")
                    put("content", prompt)
                    // The images key is added only when there are images, and only the base64 data
                    // is sent; the mime type is not.
                    if (images.isNotEmpty()) put("images", JsonArray(images.map { JsonPrimitive(it.base64Data) }))
                })
            }
        }
        // No headers are sent, so there is no authentication.
        ProviderHttp.postStreaming("$base/api/chat", emptyMap(), body) { line ->
            val event = ProviderHttp.json.parseToJsonElement(line).jsonObject
            // An error line ends the flow with an exception; text already emitted stays delivered.
            event["error"]?.jsonPrimitive?.contentOrNull?.let { throw IllegalStateException("Ollama: $it") }
            event["message"]?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull
                ?.takeIf { it.isNotEmpty() }?.let { emit(ModelStreamEvent.Text(it)) }
            // Usage needs both counts: prompt_eval_count 12 and eval_count 40 give Usage(12, 40);
            // if either is missing, no Usage is emitted.
            if (event["done"]?.jsonPrimitive?.contentOrNull == "true") {
                val input = event["prompt_eval_count"]?.jsonPrimitive?.intOrNull
                val output = event["eval_count"]?.jsonPrimitive?.intOrNull
                if (input != null && output != null) emit(ModelStreamEvent.Usage(ModelUsageDto(input, output)))
            }
        }
    }

    /**
     * A non-2xx answer throws ProviderHttpException.
     */
    private suspend fun show(modelId: String): JsonObject =
        ProviderHttp.postJson("$base/api/show", emptyMap(), buildJsonObject { put("model", modelId) }).jsonObject

    // Newer Ollama servers list "completion", "vision", "tools" and "thinking" capabilities.
    private fun capabilitiesOf(show: JsonObject): ModelCapabilityDto {
        // Without a capabilities array everything is assumed text-only; with ["completion",
        // "vision"], text, JSON mode and vision are true and reasoning and tools false, while an
        // array lacking "completion" turns text generation off.
        val reported = show["capabilities"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet()
            ?: return TEXT_ONLY
        return ModelCapabilityDto(
            textGeneration = "completion" in reported,
            reasoning = "thinking" in reported,
            vision = "vision" in reported,
            tools = "tools" in reported,
            jsonMode = "completion" in reported,
            streaming = true,
        )
    }

    /**
     * Takes the first model_info key ending in ".context_length", so "llama.context_length": 8192
     * gives 8192; a missing key or non-integer value gives null.
     */
    private fun contextWindowOf(show: JsonObject): Int? =
        show["model_info"]?.jsonObject?.entries
            ?.firstOrNull { it.key.endsWith(".context_length") }
            ?.value?.jsonPrimitive?.intOrNull

    private companion object {
        const val DEFAULT_ENDPOINT = "http://127.0.0.1:11434"
        const val DEFAULT_CONTEXT = 4096
        val TEXT_ONLY = ModelCapabilityDto(
            textGeneration = true, reasoning = false, vision = false, tools = false, jsonMode = true, streaming = true,
        )
    }
}
