package app.host.artifact

/**
 * Thrown when a concurrent insert took the idempotency key for different content.
 */
internal class SorenServiceDeliverableIdempotencyConflictException : RuntimeException()
