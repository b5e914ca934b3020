package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ActorKind { HUMAN_ADMIN, HUMAN_MEMBER, EXECUTIVE_AGENT }
