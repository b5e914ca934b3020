/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package app.host.executive

class EzraFailClosedException(message: String) : RuntimeException(message)
