package app.host.engineering

/** Raised when an engineering action would violate governance rules. */
class EngineeringGovernanceException(message: String) : IllegalStateException(message)
