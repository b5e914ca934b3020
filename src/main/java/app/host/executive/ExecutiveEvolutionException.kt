/*
 * Unchecked exception that carries only a message; being internal, it is visible only within its
 * own module.
 */
package app.host.executive

internal class ExecutiveEvolutionException(message: String) : RuntimeException(message)
