package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Only PERSONAL agents are accepted on this host; any other scope is rejected. */
@Serializable
enum class AgentScope { PERSONAL, ORGANISATION }
