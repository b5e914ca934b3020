/*
 * Unchecked error that carries a numeric status and a string code with its message.
 */
package app.host.seed

class LocalAiOperationException(
    val status: Int,
    val code: String,
    override val message: String,
) : RuntimeException(message)
