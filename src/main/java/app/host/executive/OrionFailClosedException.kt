/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package app.host.executive

class OrionFailClosedException(message: String) : RuntimeException(message)
