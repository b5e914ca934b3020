/*
 * Serves one in-process DevModelAdapter model without any network. Health is always ONLINE with
 * zero latency, and discovery lists only that model. Text chat first gathers the model's callback
 * stream into a list and then re-emits the pieces, so the whole reply exists before the first
 * emission. The usage variant ends with counts taken from DevModelAdapter.countTokens over the
 * prompt and the joined reply.
 */
package app.host.provider

import app.host.model.DevModelAdapter
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.ModelUsageDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The in-process development provider: one [DevModelAdapter] model, no network. */
class DevelopmentModelProviderAdapter(
    private val config: ProviderConfig,
    private val model: DevModelAdapter = DevModelAdapter(),
) : ModelProviderAdapter {
    override val providerId: String get() = config.id
    override val type: ProviderType get() = config.type
    override val executionLocation: ExecutionLocation get() = config.executionLocation
    override val privacyClassification: PrivacyClassification get() = config.privacyClassification

    override suspend fun checkHealth(): HealthResult = HealthResult(HealthStatus.ONLINE, "Development model runs in process", 0)

    override suspend fun listModels(): List<DiscoveredModel> =
        listOf(DiscoveredModel(model.modelId, model.modelName, CAPABILITIES, DevModelAdapter.CONTEXT_WINDOW))

    override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
        chunks(prompt).forEach { emit(it) }
    }

    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> = flow {
        val chunks = chunks(prompt)
        chunks.forEach { emit(ModelStreamEvent.Text(it)) }
        // Input tokens are counted on the prompt and output tokens on the joined chunks. Because
        // the chunks are already in hand, the Usage event always comes after the last text event.
        emit(ModelStreamEvent.Usage(ModelUsageDto(DevModelAdapter.countTokens(prompt), DevModelAdapter.countTokens(chunks.joinToString("")))))
    }

    override fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String> = flow {
        if (images.isEmpty()) {
            chunks(prompt).forEach { emit(it) }
        } else {
            // With images, the prompt is not streamed. Instead, one analysis string is emitted per
            // image, in order. Each image's base64 is decoded before analysis, so malformed data
            // throws from inside the flow.
            images.forEach { image -> emit(model.analyzeImage(prompt, Base64.getDecoder().decode(image.base64Data), image.mimeType)) }
        }
    }

    override suspend fun supportsVision(modelId: String): Boolean = model.supportsVision

    override suspend fun capabilities(modelId: String): ModelCapabilityDto = CAPABILITIES

    /**
     * Turns the callback-driven model.stream into a list by appending each piece the callback
     * delivers, in arrival order.
     */
    private fun chunks(prompt: String): List<String> {
        val out = mutableListOf<String>()
        model.stream(prompt) { out += it }
        return out
    }

    private companion object {
        val CAPABILITIES = ModelCapabilityDto(
            textGeneration = true, reasoning = false, vision = true, tools = false, jsonMode = false, streaming = true,
        )
    }
}
