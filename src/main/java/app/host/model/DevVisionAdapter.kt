/*
 * Exposes a DevModelAdapter as a VisionAdapter: the four descriptive properties are copied once
 * when the object is built, and image analysis calls are forwarded unchanged.
 */
package app.host.model

import app.host.attachment.VisionAdapter

/**
 * VisionAdapter backed by DevModelAdapter.
 */
class DevVisionAdapter(
    private val adapter: DevModelAdapter = DevModelAdapter(),
) : VisionAdapter {
    override val supportsVision: Boolean = adapter.supportsVision
    override val isLocal: Boolean = adapter.isLocal
    override val modelId: String = adapter.modelId
    override val modelName: String = adapter.modelName

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        adapter.analyzeImage(prompt, imageBytes, mimeType)
}
