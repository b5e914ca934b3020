/*
 * Records a confined test run: the requested command, each executed command's argument list, the
 * tool outputs, an optional summary and the exit code.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryConfinedTestResult(
    val requestedCommand: List<String>,
    val executedCommands: List<List<String>>,
    val outputs: List<ToolOutputDto>,
    val summary: DeliveryExecutedTestSummary?,
    val exitCode: Int,
)
