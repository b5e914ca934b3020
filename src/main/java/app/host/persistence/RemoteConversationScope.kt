package app.host.persistence

/** The customer scope a remotely created conversation belongs to. */
data class RemoteConversationScope(
    val accountId: String,
    val tenantId: String,
    val hostId: String,
    val workspaceId: String,
)
