/*
 * Records heartbeat rows keyed by id and reads back the newest ones for a session. upsert picks
 * its SQL by the database dialect. In both forms a matching id changes only the time and stale
 * flag, so the session, kind and entity written first stay as they were. The time comes from the
 * system clock when the row is written and is stored as ISO-8601 text. listForSession parses that
 * text back and sorts on it.
 */
package app.host.persistence

import app.shared.contracts.http.HeartbeatDto
import app.shared.contracts.http.HeartbeatKindDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class HeartbeatRepository(private val db: Database) {
    fun upsert(id: String, sessionId: String, entityKind: HeartbeatKindDto, entityId: String, stale: Boolean) {
        db.withConnection { c ->
            val sql = when (db.hostDialect) {
                Dialect.SQLITE -> """INSERT INTO heartbeat(id, session_id, entity_kind, entity_id, at, stale)
                VALUES(?,?,?,?,?,?)
                ON CONFLICT(id) DO UPDATE SET at = excluded.at, stale = excluded.stale"""
                // HOLDLOCK makes the MERGE hold its lock from the match check through the insert,
                // so two concurrent upserts of the same new id cannot both take the insert branch.
                Dialect.HOSTED_TSQL -> """MERGE INTO heartbeat WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?,?,?,?)) AS source(id, session_id, entity_kind, entity_id, at, stale)
                   ON target.id = source.id
                   WHEN MATCHED THEN UPDATE SET at = source.at, stale = source.stale
                   WHEN NOT MATCHED THEN INSERT (id, session_id, entity_kind, entity_id, at, stale)
                   VALUES (source.id, source.session_id, source.entity_kind, source.entity_id, source.at, source.stale);"""
            }
            c.prepareStatement(sql).use { ps ->
                ps.setString(1, id)
                ps.setString(2, sessionId)
                ps.setString(3, entityKind.name)
                ps.setString(4, entityId)
                // The caller never supplies the time, and the insert and update paths both
                // overwrite it with the current instant.
                ps.setString(5, Clock.System.now().toString())
                // Stored as 1 or 0; listForSession reads it back as true only when the column
                // equals 1.
                ps.setInt(6, if (stale) 1 else 0)
                ps.executeUpdate()
            }
        }
    }
    /**
     * Returns at most 100 rows, newest first by the stored text. An entity_kind that is not a
     * HeartbeatKindDto name makes valueOf throw.
     */
    fun listForSession(sessionId: String): List<HeartbeatDto> = db.withConnection { c -> c.prepareStatement("SELECT id, session_id, entity_kind, entity_id, at, stale FROM heartbeat WHERE session_id = ? ORDER BY at DESC").use { ps -> ps.maxRows = 100; ps.setString(1, sessionId); ps.executeQuery().use { rs -> buildList { while (rs.next()) add(HeartbeatDto(rs.getString("id"), rs.getString("session_id"), HeartbeatKindDto.valueOf(rs.getString("entity_kind")), rs.getString("entity_id"), Instant.parse(rs.getString("at")), rs.getInt("stale") == 1)) } } } }
}
