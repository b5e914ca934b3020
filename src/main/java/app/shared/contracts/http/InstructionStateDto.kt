/*
 * Detailed instruction states. Each constant's name is its JSON value, so renaming one breaks
 * decoding of any payload that carries the old name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class InstructionStateDto {
    PROPOSED,
    QUEUED,
    UNDERSTANDING,
    PLANNING,
    READY,
    QUEUED_FOR_EXECUTION,
    RUNNING,
    WAITING_FOR_DEPENDENCY,
    WAITING_FOR_USER,
    CONSOLIDATING,
    PAUSED,
    BLOCKED,
    REASSIGNING,
    STALE,
    RECOVERING,
    COMPLETED,
    FAILED,
    CANCELLED,
    ARCHIVED,
    TIMEOUT,
}
