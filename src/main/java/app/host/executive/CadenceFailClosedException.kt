/*
 * Defines a RuntimeException subtype that carries only the caller's message.
 */
package app.host.executive

public class CadenceFailClosedException(message: String): RuntimeException(message)
