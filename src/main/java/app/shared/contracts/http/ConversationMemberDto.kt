/*
 * Serializable conversation member: its member kind and reference id.
 */
package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.serialization.Serializable

@Serializable
data class ConversationMemberDto(
    val kind: MemberKind,
    val refId: String,
)
