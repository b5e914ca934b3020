package app.host.account

/**
 * How one account's local llama-server runs: the model it serves, its parallel slots
 * ([parallelSlots]), default reply length, context size, batch size, and the binary and
 * GGUF file it is launched from.
 */
data class EnterpriseQwenRuntimeConfigSpec(
    val accountId: String,
    val modelId: String,
    val modelVersion: String,
    val parallelSlots: Int = 1,
    val maxResponseTokens: Int = 512,
    val maxContextTokens: Int = 4096,
    val modelCapacityTokens: Int = 2048,
    val binaryPath: String,
    val launchModelPath: String,
)
