/*
 * Declares a message-only exception type for duplicate prospects.
 */
package app.host.acquisition

/**
 * Handlers catching IllegalStateException also catch this type.
 */
class DuplicateProspectException(message: String) : IllegalStateException(message)
