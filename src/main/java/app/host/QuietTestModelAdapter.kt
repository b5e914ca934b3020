/*
 * Implements ModelAdapter as a singleton that does no model work: it reports a local model without
 * vision support, and generation and image analysis return empty text.
 */
package app.host

import app.host.model.ModelAdapter
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.domain.ModelProvider

internal object QuietTestModelAdapter : ModelAdapter {
    override val provider: ModelProvider = ModelProvider.OLLAMA
    override val modelId: String = "test-quiet"
    override val modelName: String = "test-quiet"
    override val isLocal: Boolean = true
    override val supportsVision: Boolean = false

    override fun generate(prompt: String): String = ""

    /**
     * Never calls onChunk, so a streaming caller receives no chunks at all.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) = Unit

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = ""
}
