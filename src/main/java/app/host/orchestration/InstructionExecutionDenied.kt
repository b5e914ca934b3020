/*
 * An IllegalStateException that carries an error code and numeric status with its message.
 */
package app.host.orchestration

class InstructionExecutionDenied(
    val code: String,
    val status: Int,
    message: String,
) : IllegalStateException(message)
