package app.host.governance

/**
 * Thrown by a durable-storage-backed repository when its store cannot be
 * opened. Carries a machine-readable [code] describing the failure.
 *
 * Surfacing this error lets the operator see that the durable history is
 * broken instead of silently continuing without durable backing.
 */
public class DurableStorageUnavailableException(
    public val code: String,
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
