package app.host.provider

/** What a run needs from the model chosen for it. */
data class RequiredCapabilities(
    val requiresVision: Boolean = false,
    val requiresStreaming: Boolean = false,
    val requiresToolUse: Boolean = false,
)
