/*
 * Persists simulation records to a SQL table through the shared Database helper. A few plain
 * columns are written next to the whole record as JSON, and loadAll decodes only the JSON column,
 * so the JSON is what callers get back.
 */
package app.host.persistence

import app.shared.domain.OperatorControlledSimulationRecord
import kotlinx.serialization.json.Json

// Local send simulation records: indexed columns plus the full record as
// JSON. UPSERT keyed by simulationId, so replaying the same record is
// idempotent.
class OperatorControlledSimulationRepository(private val db: Database) {
    /**
     * encodeDefaults writes default-valued fields too, and ignoreUnknownKeys lets stored JSON with
     * extra keys still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Returns the JDBC update count. On a repeated simulationId only sent_at and record_json
     * change, so the other plain columns keep their first-written values.
     */
    fun upsert(record: OperatorControlledSimulationRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO operator_controlled_simulation(simulation_id, outreach_intent_id,
               sent_to_operator_mailbox, sent_at, transmission_classification, record_json)
               VALUES(?, ?, ?, ?, ?, ?)
               ON CONFLICT(simulation_id) DO UPDATE SET
                 sent_at = excluded.sent_at, record_json = excluded.record_json"""
        ).use { ps ->
            ps.setString(1, record.simulationId); ps.setString(2, record.outreachIntentId)
            ps.setString(3, record.sentToOperatorMailbox); ps.setString(4, record.sentAt.toString())
            ps.setString(5, record.transmissionClassification)
            ps.setString(6, json.encodeToString(OperatorControlledSimulationRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    /**
     * Sorting uses the stored text of sentAt, so the order is lexical on that string.
     */
    fun loadAll(): List<OperatorControlledSimulationRecord> = db.withConnection { c ->
        c.createStatement().executeQuery(
            "SELECT record_json FROM operator_controlled_simulation ORDER BY sent_at ASC"
        ).use { rs ->
            buildList { while (rs.next()) add(json.decodeFromString(OperatorControlledSimulationRecord.serializer(), rs.getString(1))) }
        }
    }
}
