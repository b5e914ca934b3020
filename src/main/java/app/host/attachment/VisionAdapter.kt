package app.host.attachment

/**
 * Abstraction for a vision-capable model.
 */
interface VisionAdapter {
    /**
     * Reports whether the model runs on this host rather than through a remote service.
     */
    fun isLocal(): Boolean
    val supportsVision: Boolean
    fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String
    fun getModelId(): String
    fun getModelName(): String
}
