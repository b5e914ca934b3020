/*
 * Serializable conversation detail with type, optional mode, title, archived flag defaulting to
 * false, members, creation instant and optional last activity.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ConversationDetailDto(
    val id: String,
    val type: ConversationType,
    val mode: ConversationMode? = null,
    val title: String,
    val archived: Boolean = false,
    val members: List<ConversationMemberDto>,
    val createdAt: Instant,
    val lastActivityAt: Instant? = null,
)
