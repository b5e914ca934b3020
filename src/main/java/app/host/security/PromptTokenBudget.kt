/*
 * Approximates a token count as length divided by four, never below one.
 */
package app.host.security

fun estimatedPromptTokenBudget(prompt: CharSequence): Long {
    return (prompt.length / 4).coerceAtLeast(1).toLong()
}
