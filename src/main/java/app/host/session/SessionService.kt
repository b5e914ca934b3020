/*
 * Coordinates session status changes. Each operation reads the session from SessionRepository,
 * decides whether the change is allowed, writes the new status and then announces it through
 * RealtimeBroadcaster as a timestamped EventEnvelope. The named operations such as pause or
 * archive all go through transition, which asks SessionLifecycle for permission. markStale skips
 * that check and only leaves terminal states alone. Callers get the nested Result type, holding
 * either the re-read summary or a Failure with one of the Errors codes.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.SessionRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import app.shared.domain.SessionStatus
import app.shared.domain.statemachine.SessionEvent
import app.shared.domain.statemachine.SessionLifecycle
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Session lifecycle coordinator. Wraps [SessionLifecycle] for status
 * transitions and exposes recovery operations (pause/resume/cancel/
 * complete/archive/mark-stale).
 */
class SessionService(
    private val sessions: SessionRepository,
    private val broadcaster: RealtimeBroadcaster,
) {

    /**
     * A null status matches every status, and a null or blank conversationId matches every
     * conversation. Filtering happens in memory over the full repository list.
     */
    fun list(status: SessionStatusDto? = null, conversationId: String? = null): List<SessionSummaryDto> =
        sessions.list().filter { s ->
            (status == null || s.status == status) &&
                (conversationId.isNullOrBlank() || s.conversationId == conversationId)
        }

    fun find(id: String): SessionSummaryDto? = sessions.find(id)

    fun create(
        conversationId: String?,
        instructionId: String?,
        ownerAgentId: String,
        repositoryId: String?,
        branch: String?,
        worktreeId: String?,
        objective: String?,
    ): Result<SessionSummaryDto> {
        // The id is a fixed prefix plus a random UUID. The created event is broadcast before the
        // row is read back, so listeners hear of the session even if the read-back returns
        // NOT_FOUND.
        val id = "session-${UUID.randomUUID()}"
        sessions.insert(id, conversationId, instructionId, ownerAgentId, repositoryId, branch, worktreeId, objective)
        broadcast(
            EventType.SESSION_CREATED,
            EventPayload.SessionCreated(id, instructionId, ownerAgentId, branch),
        )
        return sessions.find(id)?.let { Result.Ok(it) } ?: fail(Errors.NOT_FOUND, "session vanished immediately after insert")
    }

    fun transition(
        id: String,
        to: SessionStatusDto,
        event: app.shared.domain.statemachine.SessionEvent,
        by: String = "local-user",
    ): Result<SessionSummaryDto> {
        val current = sessions.find(id) ?: return fail(Errors.NOT_FOUND, "session not found")
        // Permission comes from the current stored status and the event; to is only what gets
        // written and announced. The status is converted to the domain enum by name, so valueOf
        // throws if the two enums stop sharing names.
        if (!SessionLifecycle.canTransition(SessionStatus.valueOf(current.status.name), event))
            return fail(
                Errors.ILLEGAL_TRANSITION,
                "cannot transition ${current.status} → $to",
            )
        // The write comes before the broadcast, and the re-read comes after both, so the result
        // reflects the stored row; the !! throws if the row disappears in between.
        sessions.updateStatus(id, to)
        broadcast(transitionEvent(to), EventPayload.SessionStateChanged(id, to.name, by))
        return Result.Ok(sessions.find(id)!!)
    }

    /**
     * Each wrapper pairs a target status with a lifecycle event. Resume and recover both end on
     * ACTIVE but pass different events, so from the same state the lifecycle may allow one and
     * reject the other.
     */
    fun pause(id: String, by: String): Result<SessionSummaryDto> =
        transition(id, SessionStatusDto.PAUSED, SessionEvent.PAUSE, by)

    fun resume(id: String, by: String): Result<SessionSummaryDto> =
        transition(id, SessionStatusDto.ACTIVE, SessionEvent.RESUME, by)

    fun cancel(id: String, by: String, reason: String): Result<SessionSummaryDto> =
        transition(id, SessionStatusDto.CANCELLED, SessionEvent.CANCEL, by)

    fun complete(id: String, by: String): Result<SessionSummaryDto> =
        transition(id, SessionStatusDto.COMPLETED, SessionEvent.COMPLETE, by)

    fun archive(id: String, by: String): Result<SessionSummaryDto> =
        transition(id, SessionStatusDto.ARCHIVED, SessionEvent.ARCHIVE, by)

    /** Mark a session stale when its heartbeats expire. */
    fun markStale(id: String, reason: String): Result<SessionSummaryDto> {
        val current = sessions.find(id) ?: return fail(Errors.NOT_FOUND, "session not found")
        // Completed, cancelled and archived sessions come back unchanged as Ok, with no broadcast.
        // Any other status, including STALE itself, is overwritten with STALE without consulting
        // SessionLifecycle.
        if (current.status == SessionStatusDto.COMPLETED || current.status == SessionStatusDto.CANCELLED ||
            current.status == SessionStatusDto.ARCHIVED) return Result.Ok(current)
        sessions.updateStatus(id, SessionStatusDto.STALE)
        broadcast(EventType.SESSION_STALE, EventPayload.SessionStateChanged(id, "STALE", "stale-detector"))
        return Result.Ok(sessions.find(id)!!)
    }

    fun recover(id: String, by: String): Result<SessionSummaryDto> =
        transition(id, SessionStatusDto.ACTIVE, SessionEvent.RECOVER, by)

    /**
     * This when is an expression over the enum, so adding a SessionStatusDto value fails
     * compilation until it is mapped here. CREATED and INITIALISING both announce SESSION_CREATED.
     */
    private fun transitionEvent(status: SessionStatusDto): EventType = when (status) {
        SessionStatusDto.CREATED, SessionStatusDto.INITIALISING -> EventType.SESSION_CREATED
        // ACTIVE and PAUSING share SESSION_ACTIVATED, so resume and recover announce a running
        // session, not a new one.
        SessionStatusDto.ACTIVE, SessionStatusDto.PAUSING -> EventType.SESSION_ACTIVATED
        SessionStatusDto.WAITING_FOR_AGENT -> EventType.SESSION_WAITING_FOR_AGENT
        SessionStatusDto.WAITING_FOR_USER -> EventType.SESSION_WAITING_FOR_USER
        SessionStatusDto.PAUSED -> EventType.SESSION_PAUSED
        SessionStatusDto.BLOCKED -> EventType.SESSION_BLOCKED
        SessionStatusDto.CONFLICT_DETECTED -> EventType.SESSION_CONFLICT_DETECTED
        SessionStatusDto.VALIDATING -> EventType.SESSION_VALIDATING
        SessionStatusDto.COMMITTING -> EventType.SESSION_COMMITTING
        SessionStatusDto.COMPLETED -> EventType.SESSION_COMPLETED
        SessionStatusDto.FAILED -> EventType.SESSION_FAILED
        SessionStatusDto.CANCELLED -> EventType.SESSION_CANCELLED
        SessionStatusDto.INTERRUPTED -> EventType.SESSION_INTERRUPTED
        SessionStatusDto.STALE -> EventType.SESSION_STALE
        SessionStatusDto.ARCHIVED -> EventType.SESSION_ARCHIVED
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    /**
     * Failure extends Result<Nothing>, and because T is covariant, one Failure can stand for a
     * Result of any value type.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val ILLEGAL_TRANSITION = "ILLEGAL_TRANSITION"
        const val VALIDATION = "VALIDATION"
    }

    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)
}
