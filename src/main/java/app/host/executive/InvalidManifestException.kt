package app.host.executive

/** Thrown when a manifest is invalid. */
class InvalidManifestException(message: String) : IllegalArgumentException(message)
