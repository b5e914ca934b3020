/*
 * Serializable conversation list entry: type, title, archived flag defaulting to false, and
 * optional last message preview and last activity.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ConversationDto(
    val id: String,
    val type: ConversationType,
    val title: String,
    val archived: Boolean = false,
    val lastMessagePreview: String? = null,
    val lastActivityAt: Instant? = null,
)
