package app.host.model

import app.shared.domain.ModelProvider
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * The development model: runs in process with no network and answers deterministically, so
 * development builds and tests exercise the whole chat path. It restates the latest line of the
 * prompt and reports what it can read of an image (format, size, dimensions).
 */
class DevModelAdapter : ModelAdapter {
    override val provider: ModelProvider = ModelProvider.DEVELOPMENT
    override val modelId: String = "dev-model"
    override val modelName: String = "Development model"
    override val isLocal: Boolean = true
    /**
     * Vision is reported so image paths run in development; analyzeImage reads only format
     * metadata, never the content.
     */
    override val supportsVision: Boolean = true

    override fun generate(prompt: String): String {
        // The last non-blank line is used, with a leading "You:" removed. For example,
        // "System\nYou: hi\n\n" echoes "hi".
        val latest = prompt.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }
            ?.removePrefix("You:")?.trim().orEmpty()
        return if (latest.isEmpty()) {
            "Development model: the prompt was empty."
        } else {
            "Development model reply to: ${latest.take(MAX_ECHO_CHARS)}"
        }
    }

    // Word-sized chunks, each keeping its leading space, so the joined chunks equal generate().
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        Regex("\\s*\\S+").findAll(generate(prompt)).forEach { onChunk(it.value) }
    }

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String {
        // ImageIO.read returns null for formats it cannot decode, and any thrown error is also
        // turned into null. Either way the reply leaves out the dimensions.
        val image = runCatching { ImageIO.read(ByteArrayInputStream(imageBytes)) }.getOrNull()
        val size = image?.let { ", ${it.width}x${it.height} pixels" }.orEmpty()
        return "Development model analysis: $mimeType image of ${imageBytes.size} bytes$size."
    }

    companion object {
        const val CONTEXT_WINDOW = 8192
        /**
         * Only the first 500 characters of the latest line are echoed.
         */
        private const val MAX_ECHO_CHARS = 500

        /** Whitespace-separated words stand in for tokens. */
        fun countTokens(text: String): Int = text.split(Regex("\\s+")).count { it.isNotEmpty() }
    }
}
