/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package app.host.executive

class CoordinationFailClosedException(message: String) : RuntimeException(message)
