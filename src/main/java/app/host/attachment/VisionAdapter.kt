/*
 * Describes a model that turns a prompt and image bytes into text.
 */
package app.host.attachment

/**
 * Abstraction for a vision-capable model.
 */
interface VisionAdapter {
    val isLocal: Boolean
    val supportsVision: Boolean
    fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String
    val modelId: String
    val modelName: String
}
