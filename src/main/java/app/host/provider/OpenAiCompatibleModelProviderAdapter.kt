/*
 * Speaks the chat-completions protocol for several provider types, choosing URL shape and auth
 * header by whether the type is AZURE_AI_FOUNDRY and the default base URL by whether it is XAI.
 * Health probes the models listing and sorts failures into unavailable, degraded or offline.
 * Discovery returns the ids from /models, or for Azure only the configured deployment, and every
 * model gets the same fixed TEXT_CHAT capabilities. All chat calls share one private cold flow
 * that posts one user message and parses SSE data lines into Text and Usage events. The API key is
 * fetched through the supplied function on every request, so a changed key applies without
 * rebuilding the adapter.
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

/**
 * The OpenAI chat-completions API with SSE streaming, for OpenAI-compatible servers, xAI and Azure
 * AI Foundry. Azure addresses one deployment (the provider's deployment name) with an api-key
 * header; the others use a bearer token and list their models at /models.
 */
class OpenAiCompatibleModelProviderAdapter(
    private val config: ProviderConfig,
    private val apiKey: () -> String?,
) : ModelProviderAdapter {
    override val providerId: String get() = config.id
    override val type: ProviderType get() = config.type
    override val executionLocation: ExecutionLocation get() = config.executionLocation
    override val privacyClassification: PrivacyClassification get() = config.privacyClassification

    /**
     * Computed once, since config is immutable.
     */
    private val azure = config.type == ProviderType.AZURE_AI_FOUNDRY
    /**
     * A configured endpoint wins; otherwise XAI gets the xAI URL and every other type, Azure
     * included, the OpenAI URL.
     */
    private val base = (config.endpoint ?: if (config.type == ProviderType.XAI) XAI_ENDPOINT else OPENAI_ENDPOINT).trimEnd('/')

    override suspend fun checkHealth(): HealthResult {
        val started = System.nanoTime()
        return try {
            // The body is parsed but not used; only reaching a 2xx answer matters.
            ProviderHttp.getJson(if (azure) "$base/openai/models?api-version=$AZURE_API_VERSION" else "$base/models", headers())
            HealthResult(HealthStatus.ONLINE, "${config.label} is reachable", (System.nanoTime() - started) / 1_000_000)
        } catch (failure: ProviderHttp.ProviderHttpException) {
            // A 401 or 403 means the server answered but refused the credentials, so UNAVAILABLE;
            // any other status, such as 429 or 500, is DEGRADED, and latency is still recorded
            // because the server replied.
            val status = if (failure.status == 401 || failure.status == 403) HealthStatus.UNAVAILABLE else HealthStatus.DEGRADED
            HealthResult(status, ProviderHttp.reason(failure), (System.nanoTime() - started) / 1_000_000)
        } catch (failure: Exception) {
            // Connect failures, timeouts and unparseable bodies end up here as OFFLINE with no
            // latency.
            HealthResult(HealthStatus.OFFLINE, "${config.label} is not reachable: ${ProviderHttp.reason(failure)}", null)
        }
    }

    override suspend fun listModels(): List<DiscoveredModel> {
        if (azure) {
            // Azure makes no request here; without a deployment name nothing is listed.
            val deployment = config.deploymentName ?: return emptyList()
            return listOf(DiscoveredModel(deployment, deployment, TEXT_CHAT, DEFAULT_CONTEXT))
        }
        // A missing "data" key gives an empty list; HTTP and parse failures propagate.
        val data = ProviderHttp.getJson("$base/models", headers()).jsonObject["data"]?.jsonArray.orEmpty()
        return data.mapNotNull { entry ->
            val id = entry.jsonObject["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            DiscoveredModel(id, id, TEXT_CHAT, DEFAULT_CONTEXT)
        }
    }

    override fun streamChat(modelId: String, prompt: String): Flow<String> =
        chat(modelId, userContent(prompt, emptyList())).filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

    /**
     * Cold flow: each collection sends a new request.
     */
    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> = chat(modelId, userContent(prompt, emptyList()))

    override fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String> =
        chat(modelId, userContent(prompt, images)).filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

    // The models endpoint reports no capabilities, so only what every chat model does is claimed.
    override suspend fun supportsVision(modelId: String): Boolean = capabilities(modelId).vision

    /**
     * No request is made and modelId is not used; every model gets the same answer.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto = TEXT_CHAT

    private fun chat(modelId: String, content: kotlinx.serialization.json.JsonElement): Flow<ModelStreamEvent> = flow {
        val body = buildJsonObject {
            // For Azure the deployment in the URL path selects the model, so the field is omitted.
            if (!azure) put("model", modelId)
            put("stream", true)
            // include_usage asks for a usage chunk; without it no Usage event would ever be
            // emitted.
            putJsonObject("stream_options") { put("include_usage", true) }
            putJsonArray("messages") {
                add(buildJsonObject { put("role", "user"); put("content", content) })
            }
        }
        // For Azure the configured deployment name takes precedence over modelId.
        val url = if (azure) {
            "$base/openai/deployments/${config.deploymentName ?: modelId}/chat/completions?api-version=$AZURE_API_VERSION"
        } else {
            "$base/chat/completions"
        }
        ProviderHttp.postStreaming(url, headers(), body) { line ->
            val data = line.removePrefix("data:").trim()
            // Lines that are not "data:" lines, such as "event:" lines or comments, and the
            // "[DONE]" sentinel are skipped before parsing.
            if (!line.startsWith("data:") || data == "[DONE]") return@postStreaming
            // An "error" object ends the flow with an exception carrying its message, or a generic
            // one if it has no message.
            val event = ProviderHttp.json.parseToJsonElement(data).jsonObject
            (event["error"] as? JsonObject)?.let { throw IllegalStateException(it["message"]?.jsonPrimitive?.contentOrNull ?: "provider stream failed") }
            (event["choices"] as? JsonArray)?.forEach { choice ->
                (choice.jsonObject["delta"] as? JsonObject)?.get("content")?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotEmpty() }?.let { emit(ModelStreamEvent.Text(it)) }
            }
            (event["usage"] as? JsonObject)?.let { usage ->
                val input = usage["prompt_tokens"]?.jsonPrimitive?.intOrNull
                val output = usage["completion_tokens"]?.jsonPrimitive?.intOrNull
                val cached = (usage["prompt_tokens_details"] as? JsonObject)?.get("cached_tokens")?.jsonPrimitive?.intOrNull
                // cached may be null: prompt_tokens 100, completion_tokens 20 and cached_tokens 64
                // give Usage(100, 20, 64); any chunk with both counts emits Usage.
                if (input != null && output != null) emit(ModelStreamEvent.Usage(ModelUsageDto(input, output, cached)))
            }
        }
    }

    /**
     * A plain string when there are no images; otherwise a parts array with the text first, then
     * one image part per image.
     */
    private fun userContent(prompt: String, images: List<ProviderImage>): kotlinx.serialization.json.JsonElement =
        if (images.isEmpty()) {
            JsonPrimitive(prompt)
        } else {
            buildJsonArray {
                add(buildJsonObject { put("type", "text"); put("text", prompt) })
                images.forEach { image ->
                    add(buildJsonObject {
                        put("type", "image_url")
                        // Inlines each image as a data URL, such as "data:image/png;base64,..."
                        // for a PNG.
                        putJsonObject("image_url") { put("url", "data:${image.mimeType};base64,${image.base64Data}") }
                    })
                }
            }
        }

    private fun headers(): Map<String, String> {
        // A null key sends no auth header at all, though the request still goes out.
        val key = apiKey() ?: return emptyMap()
        // Azure takes the raw key in an api-key header; the others take a bearer token.
        return if (azure) mapOf("api-key" to key) else mapOf("Authorization" to "Bearer $key")
    }

    private companion object {
        const val OPENAI_ENDPOINT = "https://api.openai.com/v1"
        const val XAI_ENDPOINT = "https://api.x.ai/v1"
        const val AZURE_API_VERSION = "2024-10-21"
        /**
         * Applied to every discovered model, since the models listing reports no context window.
         */
        const val DEFAULT_CONTEXT = 8192
        /**
         * Unlike the Ollama default, JSON mode is not claimed.
         */
        val TEXT_CHAT = ModelCapabilityDto(
            textGeneration = true, reasoning = false, vision = false, tools = false, jsonMode = false, streaming = true,
        )
    }
}
