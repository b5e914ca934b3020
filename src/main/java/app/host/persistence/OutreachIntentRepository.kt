/*
 * Stores outreach intent records in a SQL table keyed by intent id, with plain columns beside the
 * full record as JSON. Writes go through upsert. Every read decodes only the JSON column, while
 * the status and created_at columns serve filtering and ordering.
 */
package app.host.persistence

import app.shared.domain.OutreachIntentRecord
import app.shared.domain.OutreachIntentStatus
import kotlinx.serialization.json.Json
import java.util.UUID

class OutreachIntentRepository(private val db: Database) {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    /**
     * For an existing id, status, content_hash and record_json are replaced, while company,
     * mission_cell_id and created_at keep their values from the first insert. Returns the update
     * count.
     */
    fun upsert(record: OutreachIntentRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO outreach_intent_record(outreach_intent_id, company, status,
               mission_cell_id, content_hash, created_at, record_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(outreach_intent_id) DO UPDATE SET
                 status = excluded.status, content_hash = excluded.content_hash,
                 record_json = excluded.record_json"""
        ).use { ps ->
            ps.setString(1, record.outreachIntentId); ps.setString(2, record.company)
            // Status is stored as the enum name, which is the value loadByStatus matches against.
            ps.setString(3, record.status.name); ps.setString(4, record.missionCellId)
            ps.setString(5, record.contentHash); ps.setString(6, record.createdAt.toString())
            ps.setString(7, json.encodeToString(OutreachIntentRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    fun loadAll(): List<OutreachIntentRecord> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT record_json FROM outreach_intent_record ORDER BY created_at ASC").use { rs ->
            buildList { while (rs.next()) add(json.decodeFromString(OutreachIntentRecord.serializer(), rs.getString(1))) }
        }
    }

    fun loadById(id: String): OutreachIntentRecord? = db.withConnection { c ->
        c.prepareStatement("SELECT record_json FROM outreach_intent_record WHERE outreach_intent_id = ?").use { ps ->
            ps.setString(1, id)
            // Returns null when no row has this id.
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(OutreachIntentRecord.serializer(), rs.getString(1)) else null }
        }
    }

    fun loadByStatus(status: OutreachIntentStatus): List<OutreachIntentRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT record_json FROM outreach_intent_record WHERE status = ? ORDER BY created_at ASC").use { ps ->
            ps.setString(1, status.name)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(OutreachIntentRecord.serializer(), rs.getString(1))) }
            }
        }
    }

    /**
     * Ids are random UUID strings, not derived from record content.
     */
    fun newId(): String = UUID.randomUUID().toString()
}
