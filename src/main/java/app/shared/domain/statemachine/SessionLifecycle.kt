/*
 * Decides session-event legality by membership in two status sets or by direct comparison with
 * single statuses.
 */
package app.shared.domain.statemachine

import app.shared.domain.SessionStatus

/** Legal session events per status; COMPLETED, CANCELLED and ARCHIVED end the session's work. */
object SessionLifecycle {
    /**
     * PAUSED is not in this set, so pausing twice is refused. BLOCKED is in it, so it can either
     * pause or recover.
     */
    private val running = setOf(
        SessionStatus.ACTIVE, SessionStatus.PAUSING, SessionStatus.WAITING_FOR_AGENT,
        SessionStatus.WAITING_FOR_USER, SessionStatus.BLOCKED, SessionStatus.CONFLICT_DETECTED,
    )
    private val finished = setOf(SessionStatus.COMPLETED, SessionStatus.CANCELLED, SessionStatus.ARCHIVED)

    fun canTransition(from: SessionStatus, event: SessionEvent): Boolean = when (event) {
        SessionEvent.PAUSE -> from in running
        SessionEvent.RESUME -> from == SessionStatus.PAUSED
        // Any unfinished status can be cancelled, including PAUSED and FAILED.
        SessionEvent.CANCEL -> from !in finished
        SessionEvent.COMPLETE -> from == SessionStatus.ACTIVE || from == SessionStatus.VALIDATING || from == SessionStatus.COMMITTING
        // FAILED is not in `finished` but may still be archived.
        SessionEvent.ARCHIVE -> from == SessionStatus.COMPLETED || from == SessionStatus.CANCELLED || from == SessionStatus.FAILED
        SessionEvent.RECOVER -> from == SessionStatus.STALE || from == SessionStatus.INTERRUPTED || from == SessionStatus.BLOCKED
    }
}
