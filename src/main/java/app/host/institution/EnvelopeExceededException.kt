package app.host.institution

/** Thrown when a mission cell exceeds its envelope on the given axis. */
class EnvelopeExceededException(axis: String, limit: Any) :
    IllegalStateException("mission cell envelope exceeded on $axis (limit $limit)")
