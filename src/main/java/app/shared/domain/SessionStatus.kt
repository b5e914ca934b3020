package app.shared.domain

import kotlinx.serialization.Serializable

/** Coding-session states; mirrors SessionStatusDto constant for constant (callers map by name). */
@Serializable
enum class SessionStatus { CREATED, INITIALISING, ACTIVE, PAUSING, WAITING_FOR_AGENT, WAITING_FOR_USER, PAUSED, BLOCKED, CONFLICT_DETECTED, VALIDATING, COMMITTING, COMPLETED, FAILED, CANCELLED, INTERRUPTED, STALE, ARCHIVED }
