/*
 * Defines a RuntimeException subtype that carries only the caller's message.
 */
package app.host.executive

public class AriaFailClosedException(message: String): RuntimeException(message)
