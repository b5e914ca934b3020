package app.host.account

import kotlinx.serialization.Serializable

/** One chat turn sent to the local Qwen runtime (OpenAI chat format). */
@Serializable
data class EnterpriseQwenChatMessage(val role: String, val content: String)
