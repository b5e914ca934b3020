package app.shared.domain

import kotlinx.serialization.Serializable

/** Who a conversation member or message author is: the human user, an agent, or an executive. */
@Serializable
enum class MemberKind { USER, AGENT, EXECUTIVE }
