package app.host.executive

/** Signals that a fake DONE was rejected. */
class ConductorFakeDoneRejectedException(
    message: String
) : IllegalStateException(message)
