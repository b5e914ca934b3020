/*
 * Adapts models registered in a ModelRegistry to the blocking ModelAdapter interface. resolve
 * looks the model up once and copies its identity fields into an anonymous adapter. Every call on
 * that adapter bridges to the registry's flows with runBlocking, so the calling thread waits until
 * the reply has been fully delivered.
 */
package app.host.model

import app.host.provider.ModelRegistry
import app.host.provider.ProviderImage
import app.shared.contracts.http.ExecutionLocation
import java.util.Base64
import kotlinx.coroutines.runBlocking

/** Hands out [ModelAdapter]s for registered models; each call goes through the [ModelRegistry]. */
class RegistryBackedModelAdapterResolver(private val registry: ModelRegistry) {
    /** The adapter of model row [modelId]; an unregistered model is refused. */
    fun resolve(modelId: String): ModelAdapter {
        // An unknown id throws IllegalArgumentException here, when resolve is called, not on first
        // use.
        val model = requireNotNull(registry.model(modelId)) { "model is not registered: $modelId" }
        return object : ModelAdapter {
            override val provider = model.providerType
            override val modelId: String = model.id
            override val modelName: String = model.displayName
            override val isLocal: Boolean = model.executionLocation == ExecutionLocation.LOCAL
            /**
             * Asked again on every read; a registry failure counts as no vision support.
             */
            override val supportsVision: Boolean
                get() = runBlocking { runCatching { registry.supportsVision(model.id) }.getOrDefault(false) }

            /**
             * Built on stream, so it blocks the same way and keeps chunk order.
             */
            override fun generate(prompt: String): String = buildString { stream(prompt) { append(it) } }

            override fun stream(prompt: String, onChunk: (String) -> Unit) = runBlocking {
                registry.streamChat(model.id, prompt).collect { onChunk(it) }
            }

            override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = runBlocking {
                val image = ProviderImage(mimeType, Base64.getEncoder().encodeToString(imageBytes))
                buildString { registry.streamChatMultimodal(model.id, prompt, listOf(image)).collect { append(it) } }
            }
        }
    }
}
