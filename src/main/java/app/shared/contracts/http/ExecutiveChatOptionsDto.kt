package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The executives a customer may bring into a conversation and the businesses they may act for. */
@Serializable
data class ExecutiveChatOptionsDto(
    val executives: List<Executive> = emptyList(),
    val businesses: List<Business> = emptyList(),
) {
    /**
     * One executive offered to the customer, shown by [displayName].
     */
    @Serializable
    data class Executive(
        val executiveId: String,
        val displayName: String,
    )

    /**
     * One business tenant, by id and display name, the executives may act for.
     */
    @Serializable
    data class Business(
        val tenantId: String,
        val displayName: String,
    )
}
