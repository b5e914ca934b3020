/*
 * Returns the execution id and its tool execution state.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ExecuteToolResponse(
    val executionId: String,
    val state: ToolExecutionStateDto,
)
