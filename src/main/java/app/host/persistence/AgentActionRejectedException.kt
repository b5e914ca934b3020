package app.host.persistence

/** An Agent action refused for a reason the caller reports back as [code] with [message]. */
class AgentActionRejectedException(val code: String, message: String) : RuntimeException(message)
