/*
 * Records one retained test run: its platform, directory, requested and executed commands, and
 * tool output.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Path

internal data class DeliveryRetainedInvocation(
    val platform: DeliveryTestPlatform,
    val directory: Path,
    val command: List<String>,
    val executedCommand: List<String>,
    val output: ToolOutputDto,
)
