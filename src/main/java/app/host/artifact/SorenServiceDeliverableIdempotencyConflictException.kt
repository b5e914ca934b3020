package app.host.artifact

/**
 * Private to this file, so code in other files cannot throw or catch it by type.
 */
private class SorenServiceDeliverableIdempotencyConflictException : RuntimeException()
