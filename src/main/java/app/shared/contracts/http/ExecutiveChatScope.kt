package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** What an admitted executive may do in the conversation; advice only. */
@Serializable
enum class ExecutiveChatScope { CONVERSATION_ADVISE }
