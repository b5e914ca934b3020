/*
 * Subclass of IllegalStateException that adds nothing beyond its message.
 */
package app.host.commercial

class BenchmarkIncompleteException(message: String) : IllegalStateException(message)
