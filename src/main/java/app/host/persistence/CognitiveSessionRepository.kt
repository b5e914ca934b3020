/*
 * Persists four kinds of records through the shared Database, one table each. Sessions, tasks and
 * approvals are stored as a full JSON document plus a few plain columns (id, objective_id, status,
 * created_at) that are used only for lookup, filtering and ordering. Processed events are stored
 * column by column instead. Writes are upserts that keep the JSON and the status column in step,
 * and reads filter on those columns and then decode the JSON back into the domain type. The status
 * literals in the read queries must equal the enum names the upserts write, since status is stored
 * via status.name.
 */
package app.host.persistence

import app.shared.domain.CognitiveSessionRecord
import app.shared.domain.PendingApproval
import app.shared.domain.PendingTask
import app.shared.domain.ProcessedEvent
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Хранилище в [Database]: записи CognitiveSession, PendingTask, PendingApproval, ProcessedEvent.
 */
class CognitiveSessionRepository(private val db: Database) {

    /**
     * One Json instance serves every encode and decode here, so session, task and approval JSON
     * all follow the same rules.
     */
    private val json = Json {
        // Stored JSON that holds fields the current domain class lacks still decodes instead of
        // throwing.
        ignoreUnknownKeys = true
        // Properties left at their default are written out too, so each stored document carries
        // every field rather than relying on the decoder's defaults.
        encodeDefaults = true
    }

    // ── CognitiveSession ──────────────────────────────────────────────────────

    fun upsert(session: CognitiveSessionRecord): Int =
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO cognitive_session(session_id, objective_id, status, created_at, session_json)
               VALUES(?, ?, ?, ?, ?)
               ON CONFLICT(session_id) DO UPDATE SET status = excluded.status,
                 session_json = excluded.session_json""",
            ).use { ps ->
                ps.setString(1, session.sessionId)
                ps.setString(2, session.objectiveId)
                // The enum name goes into a plain column so SQL can filter by status. On conflict
                // only status and session_json are replaced, so objective_id and created_at keep
                // the values from the first insert of this session_id.
                ps.setString(3, session.status.name)
                ps.setString(4, session.createdAt.toString())
                ps.setString(5, json.encodeToString(CognitiveSessionRecord.serializer(), session))
                // Returns the affected-row count from executeUpdate.
                ps.executeUpdate()
            }
        }

    fun load(sessionId: String): CognitiveSessionRecord? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT session_json FROM cognitive_session WHERE session_id = ?",
            ).use { ps ->
                ps.setString(1, sessionId)
                // session_id is the conflict target of the upsert, so at most one row is expected.
                // A missing id yields null via the labelled return, which still passes through
                // both use blocks and so closes the result set and the prepared statement.
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@withConnection null
                    json.decodeFromString(CognitiveSessionRecord.serializer(), rs.getString(1))
                }
            }
        }

    fun loadByObjective(objectiveId: String): List<CognitiveSessionRecord> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT session_json FROM cognitive_session WHERE objective_id = ? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, objectiveId)
                // Rows come back in the text order of the stored created_at strings, and no match
                // gives an empty list.
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString(CognitiveSessionRecord.serializer(), rs.getString(1)))
                        }
                    }
                }
            }
        }

    /**
     * Загрузить последнюю TERMINATED сессию для данного objectiveId.
     * Возвращает null если завершённых сессий нет.
     */
    fun loadLatestTerminated(objectiveId: String): CognitiveSessionRecord? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT session_json FROM cognitive_session WHERE objective_id = ? AND status = ? " +
                "ORDER BY created_at DESC LIMIT 1",
            ).use { ps ->
                ps.setString(1, objectiveId)
                // Matches the status column written by upsert from status.name, so this literal
                // has to stay equal to the enum constant's name.
                ps.setString(2, "TERMINATED")
                // DESC with LIMIT 1 keeps only the row with the greatest created_at string; if
                // there is no such row, the result is null.
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@withConnection null
                    json.decodeFromString(CognitiveSessionRecord.serializer(), rs.getString(1))
                }
            }
        }

    // ── PendingTask ──────────────────────────────────────────────────────────

    fun upsertTask(task: PendingTask): Int =
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO pending_task(task_id, objective_id, status, created_at, task_json)
               VALUES(?, ?, ?, ?, ?)
               ON CONFLICT(task_id) DO UPDATE SET status = excluded.status, task_json = excluded.task_json""",
            ).use { ps ->
                ps.setString(1, task.taskId)
                ps.setString(2, task.objectiveId)
                // Same scheme as upsert: a conflict on task_id refreshes only status and
                // task_json.
                ps.setString(3, task.status.name)
                ps.setString(4, task.createdAt.toString())
                ps.setString(5, json.encodeToString(PendingTask.serializer(), task))
                ps.executeUpdate()
            }
        }

    fun loadTasks(objectiveId: String): List<PendingTask> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT task_json FROM pending_task WHERE objective_id = ? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, objectiveId)
                // Returns every task of the objective, whatever its status.
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString(PendingTask.serializer(), rs.getString(1)))
                        }
                    }
                }
            }
        }

    fun loadOpenTasks(objectiveId: String): List<PendingTask> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT task_json FROM pending_task WHERE objective_id = ? " +
                    "AND status IN (?, ?) ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, objectiveId)
                // "Open" means PENDING or IN_PROGRESS; any other status, such as a finished one,
                // is left out.
                ps.setString(2, "PENDING")
                ps.setString(3, "IN_PROGRESS")
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString(PendingTask.serializer(), rs.getString(1)))
                        }
                    }
                }
            }
        }

    // ── PendingApproval ──────────────────────────────────────────────────────

    fun upsertApproval(approval: PendingApproval): Int =
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO pending_approval(approval_id, objective_id, status, created_at, approval_json)
               VALUES(?, ?, ?, ?, ?)
               ON CONFLICT(approval_id) DO UPDATE SET status = excluded.status,
                 approval_json = excluded.approval_json""",
            ).use { ps ->
                ps.setString(1, approval.approvalId)
                ps.setString(2, approval.objectiveId)
                // Same scheme again: on an approval_id conflict only status and approval_json
                // change.
                ps.setString(3, approval.status.name)
                ps.setString(4, approval.createdAt.toString())
                ps.setString(5, json.encodeToString(PendingApproval.serializer(), approval))
                ps.executeUpdate()
            }
        }

    fun loadOpenApprovals(objectiveId: String): List<PendingApproval> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT approval_json FROM pending_approval WHERE objective_id = ? AND status = ? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, objectiveId)
                // Only approvals still PENDING count as open here.
                ps.setString(2, "PENDING")
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString(PendingApproval.serializer(), rs.getString(1)))
                        }
                    }
                }
            }
        }

    // ── ProcessedEvent ───────────────────────────────────────────────────────

    /**
     * Вставить ProcessedEvent атомарно через INSERT OR IGNORE.
     * Возвращает true, если событие не было обработано.
     * Возвращает false, если это дубликат (eventId уже существует).
     */
    fun recordEvent(event: ProcessedEvent): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO processed_event(event_id, event_type, processed_by_session_id, processed_at, trace_id) VALUES(?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, event.eventId)
                ps.setString(2, event.eventType)
                ps.setString(3, event.processedBySessionId)
                ps.setString(4, event.processedAt.toString())
                ps.setString(5, event.traceId)
                // INSERT OR IGNORE reports 0 changed rows when the row is ignored, as when
                // event_id already exists. So the first call for an eventId returns true and a
                // repeat returns false. The check and the write happen in one statement, unlike
                // calling wasProcessed first.
                ps.executeUpdate() > 0
            }
        }

    fun wasProcessed(eventId: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement("SELECT 1 FROM processed_event WHERE event_id = ?").use { ps ->
                ps.setString(1, eventId)
                // True as soon as one row exists; no row gives false.
                ps.executeQuery().use { rs -> rs.next() }
            }
        }

    /**
     * Reads every processed event with no filter, ordered by the processed_at string.
     */
    fun loadProcessedEvents(): List<ProcessedEvent> =
        db.withConnection { c ->
            c.createStatement()
                .executeQuery("SELECT event_id, event_type, processed_by_session_id, processed_at, trace_id FROM processed_event ORDER BY processed_at")
                .use { rs ->
                    buildList {
                        while (rs.next()) {
                            // Columns are read by position, so this order must match the SELECT
                            // list. Instant.parse throws if a stored processed_at is not a valid
                            // instant string.
                            add(
                                ProcessedEvent(
                                    eventId = rs.getString(1),
                                    eventType = rs.getString(2),
                                    processedBySessionId = rs.getString(3),
                                    processedAt = Instant.parse(rs.getString(4)),
                                    traceId = rs.getString(5),
                                ),
                            )
                        }
                    }
                }
        }
}
