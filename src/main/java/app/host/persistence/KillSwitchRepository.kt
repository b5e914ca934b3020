/*
 * Persists kill-switch freeze records in the kill_switch_record table, one row per freeze id,
 * keeping the status both in its own column and inside the serialized JSON. upsert writes the
 * whole record with SQL chosen by the host dialect. setStatus changes only the status column, so
 * loadAll treats that column as the truth when rebuilding records. activeFor filters the loaded
 * list in memory.
 */
package app.host.persistence

import app.shared.domain.KillSwitch
import app.shared.domain.KillSwitchRecord
import app.shared.domain.KillSwitchStatus
import kotlinx.serialization.json.Json

/**
 * Durable record of kill-switch freeze records, keyed by freeze id.
 */
class KillSwitchRepository(private val db: Database) {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Returns the row count reported by executeUpdate for the dialect's insert-or-update
     * statement.
     */
    fun upsert(record: KillSwitchRecord): Int = db.withConnection { c ->
        val sql =
            when (db.hostDialect) {
                // On a freeze id conflict only status and record_json are replaced, so switch and
                // issued_at keep the values from the first insert.
                Dialect.SQLITE ->
                    """INSERT INTO kill_switch_record(freeze_id, switch, status, issued_at, record_json)
                   VALUES(?, ?, ?, ?, ?)
                   ON CONFLICT(freeze_id) DO UPDATE SET
                     status = excluded.status, record_json = excluded.record_json"""

                // HOLDLOCK keeps the match check and the insert under one lock range, so two
                // concurrent merges for the same freeze id cannot both take the insert branch.
                Dialect.HOSTED_TSQL ->
                    """MERGE INTO kill_switch_record WITH (HOLDLOCK) AS target
                   USING (VALUES (?, ?, ?, ?, ?)) AS source(freeze_id, switch, status, issued_at, record_json)
                   ON target.freeze_id = source.freeze_id
                   WHEN MATCHED THEN UPDATE SET
                     status = source.status, record_json = source.record_json
                   WHEN NOT MATCHED THEN INSERT (freeze_id, switch, status, issued_at, record_json)
                     VALUES (source.freeze_id, source.switch, source.status, source.issued_at, source.record_json);"""
            }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, record.freezeId)
            ps.setString(2, record.switch.name)
            ps.setString(3, record.status.name)
            // issued_at is stored as text, so the ORDER BY in loadAll sorts by this string form.
            ps.setString(4, record.issuedAt.toString())
            ps.setString(5, json.encodeToString(KillSwitchRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    fun loadAll(): List<KillSwitchRecord> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT status, record_json FROM kill_switch_record ORDER BY issued_at ASC")
            .use { rs ->
                buildList {
                    while (rs.next()) {
                        // The status column is authoritative over the status stored inside the JSON.
                        val dbStatus = KillSwitchStatus.valueOf(rs.getString(1))
                        val record = json.decodeFromString(KillSwitchRecord.serializer(), rs.getString(2))
                        add(record.copy(status = dbStatus))
                    }
                }
            }
    }

    /**
     * Reads and decodes every row before filtering, so cost grows with the whole table, not just
     * the active rows.
     */
    fun activeFor(switch: KillSwitch): List<KillSwitchRecord> =
        loadAll().filter { it.switch == switch && it.status == KillSwitchStatus.ACTIVE }

    /**
     * Returns 0 when no row has this freeze id; record_json keeps its old status, which loadAll
     * then overrides.
     */
    fun setStatus(freezeId: String, status: KillSwitchStatus): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE kill_switch_record SET status = ? WHERE freeze_id = ?").use { ps ->
            ps.setString(1, status.name); ps.setString(2, freezeId); ps.executeUpdate()
        }
    }
}
