package app.shared.domain

import kotlinx.serialization.Serializable

/** A page of chat turns, oldest first; [olderBefore] is the cursor for the previous page, if any. */
@Serializable
data class CompanyConversationPage(
    val conversation: CompanyConversation,
    val turns: List<CompanyChatTurn>,
    val olderBefore: Long?,
)
