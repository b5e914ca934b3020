/*
 * Tracks whether sessions and their related entities are alive through heartbeats, and turns an
 * expired session heartbeat into a STALE session. heartbeat keeps one row per session, kind and
 * entity and announces each beat. checkSession later reads those rows and tests the SESSION beat
 * with isStale. On expiry it hands the status change to SessionService.markStale and then
 * broadcasts its own event.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.HeartbeatRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.HeartbeatDto
import app.shared.contracts.http.HeartbeatKindDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Detects stale sessions by inspecting heartbeats.
 *
 * Stale threshold: a heartbeat older than its kind's entry in
 * [staleThresholdsMs] from "now" is stale; a stale session heartbeat
 * marks the session as STALE.
 */
class StaleSessionDetector(
    private val heartbeats: HeartbeatRepository,
    private val sessions: SessionService,
    private val broadcaster: RealtimeBroadcaster,
) {

    /**
     * Thresholds are in milliseconds: SESSION and WORKTREE 120000, AGENT_RUN 60000, SCOPE_CLAIM
     * 45000. isStale never reports a kind that is missing from this map as stale.
     */
    private val staleThresholdsMs: Map<app.shared.contracts.http.HeartbeatKindDto, Long> = mapOf(
        app.shared.contracts.http.HeartbeatKindDto.SESSION to 120_000L,
        app.shared.contracts.http.HeartbeatKindDto.AGENT_RUN to 60_000L,
        app.shared.contracts.http.HeartbeatKindDto.WORKTREE to 120_000L,
        app.shared.contracts.http.HeartbeatKindDto.SCOPE_CLAIM to 45_000L,
    )

    fun heartbeat(sessionId: String, kind: app.shared.contracts.http.HeartbeatKindDto, entityId: String) {
        // The id joins session, kind and entity, so repeated beats from one entity overwrite a
        // single row and reset its stale flag.
        heartbeats.upsert(
            id = "${sessionId}-${kind}-${entityId}",
            sessionId = sessionId,
            entityKind = kind,
            entityId = entityId,
            stale = false,
        )
        broadcast(
            when (kind) {
                app.shared.contracts.http.HeartbeatKindDto.SESSION -> EventType.SESSION_HEARTBEAT
                app.shared.contracts.http.HeartbeatKindDto.AGENT_RUN -> EventType.SESSION_HEARTBEAT
                app.shared.contracts.http.HeartbeatKindDto.WORKTREE -> EventType.WORKTREE_HEARTBEAT
                app.shared.contracts.http.HeartbeatKindDto.SCOPE_CLAIM -> EventType.SCOPE_CLAIM_HEARTBEAT
            },
            EventPayload.SessionHeartbeat(sessionId, entityId),
        )
    }

    /**
     * Returns true if [sessionId] was marked stale by this call.
     * Checks the session's SESSION heartbeat; marks the session STALE if it
     * is past its threshold. Emits SESSION_STALE.
     */
    fun checkSession(sessionId: String): Boolean {
        val beats = heartbeats.listForSession(sessionId)
        val now = Clock.System.now()
        // Only the first SESSION beat is checked; a session with no SESSION beat is never reported
        // stale.
        val sessionBeat = beats.firstOrNull { it.entityKind == app.shared.contracts.http.HeartbeatKindDto.SESSION }
        val sessionStale = sessionBeat != null && isStale(sessionBeat, now)
        // SessionService.markStale already broadcasts SESSION_STALE, so listeners get two
        // SESSION_STALE events with different payloads. This still returns true when markStale
        // left a terminal session unchanged.
        if (sessionStale) {
            sessions.markStale(sessionId, "session heartbeat stale since ${sessionBeat?.at}")
            broadcast(EventType.SESSION_STALE, EventPayload.SessionStaleDetected(sessionId))
        }
        return sessionStale
    }

    fun isStale(beat: HeartbeatDto, now: Instant = Clock.System.now()): Boolean {
        val threshold = staleThresholdsMs[beat.entityKind] ?: return false
        // The comparison is strictly greater: a SESSION beat at t checked at t+120000 ms has age
        // 120000 and is not stale, while at t+120001 ms it is.
        val ageMs = now.toEpochMilliseconds() - beat.at.toEpochMilliseconds()
        return ageMs > threshold
    }

    fun markStale(sessionId: String, reason: String) {
        sessions.markStale(sessionId, reason)
        broadcast(EventType.SESSION_STALE, EventPayload.SessionStaleDetected(sessionId))
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }
}
