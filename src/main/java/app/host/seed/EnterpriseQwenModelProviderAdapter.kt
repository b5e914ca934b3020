/*
 * Adapts the Enterprise Qwen process supervisor to the generic model provider interface, with
 * identity and privacy properties read straight from the provider config. Every inference call
 * resolves a model id, then copies the supervisor's current "personal-desktop" spec with that id
 * swapped in. It runs one complete inference through the supervisor and emits the finished text as
 * a single value. The usage-reporting variant then emits token counts after the text.
 */
package app.host.seed

import app.host.account.EnterpriseQwenChatMessage
import app.host.account.EnterpriseQwenProcessSupervisor
import app.host.account.EnterpriseQwenRuntimeConfigSpec
import app.host.account.EnterpriseStreamingInferenceResult
import app.host.provider.DiscoveredModel
import app.host.provider.HealthResult
import app.host.provider.ModelProviderAdapter
import app.host.provider.ModelStreamEvent
import app.host.provider.ProviderConfig
import app.host.provider.ProviderImage
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.ModelUsageDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Model provider adapter that delegates inference to the Enterprise Qwen process supervisor.
 */
class EnterpriseQwenModelProviderAdapter(
    private val config: ProviderConfig,
    private val supervisor: EnterpriseQwenProcessSupervisor,
) : ModelProviderAdapter {
    override val providerId: String
        get() = config.id
    override val type: ProviderType
        get() = config.type
    override val executionLocation: ExecutionLocation
        get() = config.executionLocation
    override val privacyClassification: PrivacyClassification
        get() = config.privacyClassification

    /**
     * Picks the first non-blank candidate after trimming: the requested id, then the config's
     * deployment name, then the supervisor's effective id for the "personal-desktop" spec. For
     * example, a request of "  " trims to empty and falls through, so a deployment name of
     * "qwen-a" wins.
     */
    private fun resolvedModelId(requestedModelId: String? = null): String {
        return requestedModelId?.trim()?.takeIf { it.isNotEmpty() }
            ?: config.deploymentName?.trim()?.takeIf { it.isNotEmpty() }
            ?: supervisor.effectiveModelIdForSpec(supervisor.currentSpec("personal-desktop"))
    }

    override suspend fun checkHealth(): HealthResult {
        // Health comes only from the supervisor's runnable-target check, so the fixed latency of 1
        // ms is not a measured value.
        return if (supervisor.hasRunnableDesktopTarget()) {
            HealthResult(
                status = HealthStatus.ONLINE,
                message = "Local or configured Qwen runtime is ready",
                latencyMs = 1,
            )
        } else {
            HealthResult(
                status = HealthStatus.UNAVAILABLE,
                message = "Local Qwen runtime is unavailable",
                latencyMs = null,
            )
        }
    }

    override suspend fun listModels(): List<DiscoveredModel> {
        // Exactly one model is reported: the one chosen when no id is requested.
        val modelId = resolvedModelId()
        return listOf(
            DiscoveredModel(
                id = modelId,
                displayName = "Colter Qwen ($modelId)",
                capabilities = defaultCapabilities(),
                contextWindow = 8192,
                costPerInputKTokens = 200,
            ),
        )
    }

    override fun streamChat(
        modelId: String,
        prompt: String,
    ): Flow<String> = flow {
        val effectiveModelId = resolvedModelId(modelId)
        val messages = listOf(EnterpriseQwenChatMessage(role = "user", content = prompt))
        // Only the model id is overridden; all other settings come from the supervisor's current
        // spec for the same account.
        val spec = supervisor.currentSpec("personal-desktop").copy(modelId = effectiveModelId)
        val result = supervisor.executeStreamingInference(
            accountId = "personal-desktop",
            messages = messages,
            maxOutputTokens = 512,
            temperature = 0.2,
            targetSpec = spec,
        )
        // The collector gets one string, and only after the whole inference has returned.
        emit(result.generatedText)
    }

    override fun streamChatWithUsage(
        modelId: String,
        prompt: String,
    ): Flow<ModelStreamEvent> = flow {
        val effectiveModelId = resolvedModelId(modelId)
        val messages = listOf(EnterpriseQwenChatMessage(role = "user", content = prompt))
        val spec = supervisor.currentSpec("personal-desktop").copy(modelId = effectiveModelId)
        val result = supervisor.executeStreamingInference(
            accountId = "personal-desktop",
            messages = messages,
            maxOutputTokens = 512,
            temperature = 0.2,
            targetSpec = spec,
        )
        // Text is emitted before usage, so collectors see the full output before the token counts
        // for the same call.
        emit(ModelStreamEvent.Text(result.generatedText))
        emit(
            ModelStreamEvent.Usage(
                ModelUsageDto(
                    promptTokens = result.promptTokens,
                    completionTokens = result.completionTokens,
                    cachedTokens = result.cachedTokens,
                ),
            ),
        )
    }

    override fun streamChatMultimodal(
        modelId: String,
        prompt: String,
        images: List<ProviderImage>,
    ): Flow<String> {
        // Images are ignored; only the text prompt is sent.
        return streamChat(modelId, prompt)
    }

    /**
     * This matches the vision flag in the default capabilities and the multimodal path, which
     * sends only the prompt.
     */
    override suspend fun supportsVision(modelId: String): Boolean = false

    override suspend fun capabilities(modelId: String): ModelCapabilityDto = defaultCapabilities()

    private fun defaultCapabilities(): ModelCapabilityDto = ModelCapabilityDto(
        textGeneration = true,
        reasoning = true,
        vision = false,
        tools = true,
        jsonMode = false,
        streaming = true,
    )
}
