/*
 * Scope returned with remote operation responses: account, tenant, host and workspace ids, plus
 * flags for bounded inbox, bounded history and permitted attachments.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConversationContextDto(
    val accountId: String,
    val tenantId: String,
    val hostId: String,
    val workspaceId: String,
    val inboxBounded: Boolean,
    val messageHistoryBounded: Boolean,
    val attachmentsPermitted: Boolean,
)
