/*
 * Persists schedule definitions, schedule runs, missed-run recoveries and schedule events in
 * SQLite tables through the Database's withConnection. Each entity is stored as a full JSON blob
 * next to a few plain columns, and reads decode only that JSON column. Every write stamps
 * created_at with the current clock time as an ISO string, and every list query orders by that
 * stored text. The Instant a write method returns comes from a second clock read taken after the
 * statement runs, so it is never earlier than the stored created_at.
 */
package app.host.persistence

import app.shared.domain.MissedRunRecovery
import app.shared.domain.ScheduleDefinition
import app.shared.domain.ScheduleRun
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * SQLite-backed persistence for Operating Cadence data.
 */
class OperatingCadenceRepository(private val db: Database) {

    /**
     * ignoreUnknownKeys lets stored blobs containing properties the current classes do not declare
     * still decode. encodeDefaults writes default-valued properties too, so each blob holds the
     * complete object.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun upsertSchedule(schedule: ScheduleDefinition): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // With OR REPLACE, a scheduleId that hits a unique key replaces the old row instead of
        // failing. The replacement also resets created_at to now, so an edited schedule moves to
        // the end of listSchedules' order.
        c.prepareStatement("""
            INSERT OR REPLACE INTO schedule_definition(
                schedule_id, name, cadence_type, status, enabled, created_at, schedule_json)
            VALUES(?,?,?,?,?,?,?)
        """.trimIndent()).use { ps ->
            ps.setString(1, schedule.scheduleId)
            ps.setString(2, schedule.name)
            ps.setString(3, schedule.cadenceType.name)
            ps.setString(4, schedule.status.name)
            // The flag is written as the integer 1 or 0 because SQLite has no boolean column type.
            ps.setInt(5, if (schedule.enabled) 1 else 0)
            ps.setString(6, now)
            ps.setString(7, json.encodeToString(ScheduleDefinition.serializer(), schedule))
            ps.executeUpdate()
        }
        // This is a fresh clock read, not the created_at value written above.
        Clock.System.now()
    }

    fun loadSchedule(scheduleId: String): ScheduleDefinition? = db.withConnection { c ->
        c.prepareStatement("SELECT schedule_json FROM schedule_definition WHERE schedule_id = ?").use { ps ->
            ps.setString(1, scheduleId)
            // Only the first matching row is decoded. A blob that does not fit ScheduleDefinition
            // makes decodeFromString throw rather than return null.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ScheduleDefinition.serializer(), rs.getString("schedule_json"))
                else null
            }
        }
    }

    /**
     * Rows come back in the text order of the created_at strings, and an empty table yields an
     * empty list.
     */
    fun listSchedules(): List<ScheduleDefinition> = db.withConnection { c ->
        c.prepareStatement("SELECT schedule_json FROM schedule_definition ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(ScheduleDefinition.serializer(), rs.getString("schedule_json")))
                }
            }
        }
    }

    /**
     * A runId that hits a unique key replaces the stored run and restamps created_at. scheduled_at
     * is stored as its own column, but the list queries order by created_at, not by scheduled_at.
     */
    fun insertRun(run: ScheduleRun): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement("""
            INSERT OR REPLACE INTO schedule_run(run_id, schedule_id, status, scheduled_at, created_at, run_json)
            VALUES(?,?,?,?,?,?)
        """.trimIndent()).use { ps ->
            ps.setString(1, run.runId)
            ps.setString(2, run.scheduleId)
            ps.setString(3, run.status.name)
            ps.setString(4, run.scheduledAt.toString())
            ps.setString(5, now)
            ps.setString(6, json.encodeToString(ScheduleRun.serializer(), run))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listRuns(): List<ScheduleRun> = db.withConnection { c ->
        c.prepareStatement("SELECT run_json FROM schedule_run ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ScheduleRun.serializer(), rs.getString("run_json"))) }
            }
        }
    }

    fun listRunsForSchedule(scheduleId: String): List<ScheduleRun> = db.withConnection { c ->
        c.prepareStatement("SELECT run_json FROM schedule_run WHERE schedule_id = ? ORDER BY created_at").use { ps ->
            ps.setString(1, scheduleId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ScheduleRun.serializer(), rs.getString("run_json"))) }
            }
        }
    }

    /**
     * This is a plain INSERT without OR REPLACE, so a recoveryId that violates a unique key makes
     * executeUpdate throw instead of overwriting the row.
     */
    fun insertRecovery(recovery: MissedRunRecovery): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement("""
            INSERT INTO missed_run_recovery(recovery_id, schedule_id, missed_run_id, recovery_action, created_at, recovery_json)
            VALUES(?,?,?,?,?,?)
        """.trimIndent()).use { ps ->
            ps.setString(1, recovery.recoveryId)
            ps.setString(2, recovery.scheduleId)
            ps.setString(3, recovery.missedRunId)
            ps.setString(4, recovery.recoveryAction.name)
            ps.setString(5, now)
            ps.setString(6, json.encodeToString(MissedRunRecovery.serializer(), recovery))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listRecoveries(): List<MissedRunRecovery> = db.withConnection { c ->
        c.prepareStatement("SELECT recovery_json FROM missed_run_recovery ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(MissedRunRecovery.serializer(), rs.getString("recovery_json"))) }
            }
        }
    }

    /**
     * Each call generates a new random event_id, so identical arguments still add separate rows.
     * payloadJson is stored as given, without being parsed.
     */
    fun insertEvent(eventType: String, scheduleId: String, payloadJson: String): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement("""
            INSERT INTO schedule_event(event_id, event_type, schedule_id, created_at, payload_json)
            VALUES(?,?,?,?,?)
        """.trimIndent()).use { ps ->
            ps.setString(1, UUID.randomUUID().toString())
            ps.setString(2, eventType)
            ps.setString(3, scheduleId)
            ps.setString(4, now)
            ps.setString(5, payloadJson)
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * COUNT(*) always yields one row, so the 0 fallback is reached only if the result set is
     * empty.
     */
    fun eventCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM schedule_event").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
}
