package app.host.artifact

/** Host artifact storage could not write, find or verify content. */
class HostArtifactStorageException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
