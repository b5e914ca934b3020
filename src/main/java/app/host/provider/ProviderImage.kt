package app.host.provider

/** An image sent with a multimodal prompt, base64-encoded. */
data class ProviderImage(
    val mimeType: String,
    val base64Data: String,
)
