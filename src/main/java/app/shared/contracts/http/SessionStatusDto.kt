/*
 * Session lifecycle states, sent by constant name; renaming one changes the wire format, while
 * reordering them does not.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SessionStatusDto {
    CREATED,
    INITIALISING,
    ACTIVE,
    PAUSING,
    PAUSED,
    WAITING_FOR_AGENT,
    WAITING_FOR_USER,
    BLOCKED,
    CONFLICT_DETECTED,
    VALIDATING,
    COMMITTING,
    COMPLETED,
    FAILED,
    CANCELLED,
    INTERRUPTED,
    STALE,
    ARCHIVED,
}
