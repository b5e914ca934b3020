package app.host.attachment

/**
 * Provider/runtime capability declaration for multimodal attachments.
 *
 * Declares which multimodal capabilities the current provider/runtime instance
 * supports.
 */
data class MultimodalProviderRuntimeCapability(
    val providerId: String,
    val modelId: String,
    val multimodalEnabled: Boolean,
    val supportedModels: Set<String>,
    val supportedMimeTypes: Set<String> = setOf(
        "image/png", "image/jpeg", "image/gif", "image/webp",
        "application/pdf"
    ),
    /** Whether this provider can do image vision (not just extraction). */
    val supportsImageVision: Boolean = true,
    /** Whether this provider can extract text/tables from PDFs. */
    val supportsPdfExtraction: Boolean = true,
    /** Maximum file size in bytes that can be processed. */
    val maxFileSizeBytes: Long = 25L * 1024L * 1024L
)
