package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.SessionRepository
import app.shared.contracts.events.EventType
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

class SessionServiceTest {
    @TempDir lateinit var dir: Path

    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }

    @AfterTest fun close() = db.close()

    @Test
    fun `a session moves only along its lifecycle and a finished one stays finished`() {
        val sessions = SessionRepository(db)
        val service = SessionService(sessions, RealtimeBroadcaster())
        val id = assertIs<SessionService.Result.Ok<SessionSummaryDto>>(service.create(null, null, "agent-1", null, "main", null, "ship it")).value.id
        fun status(result: SessionService.Result<SessionSummaryDto>) = assertIs<SessionService.Result.Ok<SessionSummaryDto>>(result).value.status
        fun refused(result: SessionService.Result<SessionSummaryDto>) =
            assertEquals(SessionService.Errors.ILLEGAL_TRANSITION, assertIs<SessionService.Result.Failure>(result).code)

        refused(service.complete(id, "u"))
        sessions.updateStatus(id, SessionStatusDto.ACTIVE)
        assertEquals(SessionStatusDto.PAUSED, status(service.pause(id, "u")))
        refused(service.pause(id, "u"))
        assertEquals(SessionStatusDto.ACTIVE, status(service.resume(id, "u")))
        refused(service.archive(id, "u"))
        assertEquals(SessionStatusDto.COMPLETED, status(service.complete(id, "u")))
        refused(service.cancel(id, "u", "late"))
        refused(service.recover(id, "u"))
        // A late heartbeat check leaves a finished session as it is.
        assertEquals(SessionStatusDto.COMPLETED, status(service.markStale(id, "no heartbeat")))
        assertEquals(SessionStatusDto.ARCHIVED, status(service.archive(id, "u")))
        assertEquals(SessionService.Errors.NOT_FOUND, assertIs<SessionService.Result.Failure>(service.pause("session-missing", "u")).code)
    }

    @Test
    fun `resuming a paused session announces it as activated, not as created`() {
        val sessions = SessionRepository(db)
        val broadcaster = RealtimeBroadcaster()
        val service = SessionService(sessions, broadcaster)
        val id = assertIs<SessionService.Result.Ok<SessionSummaryDto>>(service.create(null, null, "agent-1", null, "main", null, "ship it")).value.id
        sessions.updateStatus(id, SessionStatusDto.ACTIVE)
        service.pause(id, "u")

        val seen = mutableListOf<EventType>()
        broadcaster.addListener { seen += it.type }.use { service.resume(id, "u") }
        assertEquals(listOf(EventType.SESSION_ACTIVATED), seen)
    }
}
