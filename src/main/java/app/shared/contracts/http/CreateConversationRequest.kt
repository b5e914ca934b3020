package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A request with a [customerContext] is created for that customer account and business tenant. */
@Serializable
data class CreateConversationRequest(
    val idempotencyKey: String,
    val type: ConversationType,
    val title: String = "",
    val agentIds: List<String> = emptyList(),
    val mode: ConversationMode? = null,
    val customerContext: CustomerContext? = null,
) {
    /**
     * The response reuses this type; both ids are required whenever a context is present.
     */
    @Serializable
    data class CustomerContext(
        val accountId: String,
        val tenantId: String,
    )
}
