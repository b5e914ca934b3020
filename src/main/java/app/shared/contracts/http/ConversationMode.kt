package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A conversation without a mode is an ordinary one. */
@Serializable
enum class ConversationMode { QUICK_CHAT }
