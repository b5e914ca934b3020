package app.host.provider

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.coroutines.flow.Flow

/** Speaks one configured provider's API: health, model discovery and streamed chat. */
interface ModelProviderAdapter {
    val providerId: String
    val type: ProviderType
    val executionLocation: ExecutionLocation
    val privacyClassification: PrivacyClassification

    /**
     * The adapters here report an unreachable or refusing provider as a status rather than
     * throwing; latencyMs is null when nothing answered.
     */
    suspend fun checkHealth(): HealthResult

    suspend fun listModels(): List<DiscoveredModel>

    /** The reply as text deltas, in order. */
    fun streamChat(modelId: String, prompt: String): Flow<String>

    /** Text deltas followed by one [ModelStreamEvent.Usage] when the provider reports token counts. */
    fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent>

    /**
     * Text deltas only, with the images sent alongside the prompt; no token counts are reported.
     */
    fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String>

    suspend fun supportsVision(modelId: String): Boolean

    suspend fun capabilities(modelId: String): ModelCapabilityDto
}
