/*
 * Defines an IllegalStateException subtype that carries only the caller's message.
 */
package app.host.engineering

public class NoPassingModelException(message: String) : IllegalStateException(message)
