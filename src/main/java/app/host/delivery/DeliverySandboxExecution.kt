/*
 * Pairs a command, held as a list of strings, with its tool output.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto

data class DeliverySandboxExecution(
    val command: List<String>,
    val output: ToolOutputDto
)
