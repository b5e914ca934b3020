package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** An executive admitted into a conversation for one account and business tenant. */
@Serializable
data class ExecutiveChatJoinDto(
    val conversationId: String,
    val executiveId: String,
    val accountId: String,
    val businessTenantId: String,
    val scope: ExecutiveChatScope,
)
