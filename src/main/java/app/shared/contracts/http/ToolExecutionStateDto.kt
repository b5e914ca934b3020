/*
 * States of one tool execution, sent by constant name; ToolExecutionDto.state holds one.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ToolExecutionStateDto {
    REQUESTED,
    AWAITING_APPROVAL,
    VALIDATING,
    QUEUED,
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED,
    TIMED_OUT,
}
