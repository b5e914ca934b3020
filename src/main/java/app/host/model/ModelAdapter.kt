package app.host.model

import app.shared.domain.ModelProvider

/** A chat model the host calls directly; calls block until the model has answered. */
interface ModelAdapter {
    val provider: ModelProvider
    val modelId: String
    val modelName: String
    val isLocal: Boolean
    val supportsVision: Boolean

    fun generate(prompt: String): String

    /** Delivers the reply in order, one chunk per call of [onChunk]. */
    fun stream(prompt: String, onChunk: (String) -> Unit)

    /**
     * Answers the prompt about one image, given as raw bytes together with the caller's MIME type.
     */
    fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String
}
