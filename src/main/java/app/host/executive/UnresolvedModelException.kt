package app.host.executive

/** Signals that no model could be routed for an executive's work. */
class UnresolvedModelException(message: String) : IllegalStateException(message)
