package app.host.account

/** The assembled reply of one streamed inference and the token counts the runtime reported. */
data class EnterpriseStreamingInferenceResult(
    val generatedText: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val cachedTokens: Int? = null,
    val modelId: String,
)
