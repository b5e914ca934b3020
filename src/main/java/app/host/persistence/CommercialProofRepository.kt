/*
 * Stores commercial proof gates and their status-change events in two tables. Each gate is kept as
 * a serialized JSON document plus a few copied columns. upsertGate writes a gate keyed by gate_id,
 * and loadGate and loadAllGates decode only the JSON column back into gates. insertGateEvent
 * appends a log row for each call, and loadGateEvents returns those rows' raw JSON text.
 */
package app.host.persistence

import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Persists commercial proof gates.
 */
class CommercialProofRepository(private val db: Database) {

    /**
     * encodeDefaults keeps default-valued fields in gate_json, and ignoreUnknownKeys lets a stored
     * row that holds fields the current CommercialProofGate lacks still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Inserts a new row, or on an existing gate_id overwrites every other column with the new
     * values; the result is the JDBC update count.
     */
    fun upsertGate(gate: CommercialProofGate): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO commercial_proof_gate(gate_id, status, confidence, verified_by,
               verification_time, updated_at, gate_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(gate_id) DO UPDATE SET
                 status = excluded.status,
                 confidence = excluded.confidence,
                 verified_by = excluded.verified_by,
                 verification_time = excluded.verification_time,
                 updated_at = excluded.updated_at,
                 gate_json = excluded.gate_json""",
        ).use { ps ->
            ps.setString(1, gate.gateId)
            ps.setString(2, gate.status.name)
            ps.setInt(3, gate.confidence)
            ps.setString(4, gate.verifiedBy)
            ps.setString(5, gate.verificationTime?.toString())
            // updated_at is the time of this write, taken from the clock rather than from any
            // field of the gate.
            ps.setString(6, Clock.System.now().toString())
            ps.setString(7, json.encodeToString(CommercialProofGate.serializer(), gate))
            ps.executeUpdate()
        }
    }

    fun loadGate(gateId: String): CommercialProofGate? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT gate_json FROM commercial_proof_gate WHERE gate_id = ?"
        ).use { ps ->
            ps.setString(1, gateId)
            // The labelled return leaves withConnection with null when no row matches, and both
            // use blocks still close their resources on the way out.
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(CommercialProofGate.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Decodes every stored gate, sorted by gate_id as text; an empty table gives an empty list.
     */
    fun loadAllGates(): List<CommercialProofGate> = db.withConnection { c ->
        c.createStatement().executeQuery(
            "SELECT gate_json FROM commercial_proof_gate ORDER BY gate_id ASC"
        ).use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(CommercialProofGate.serializer(), rs.getString(1)))
            }
        }
    }

    /**
     * Appends one row under a fresh random UUID on every call, so repeating the same transition
     * adds another row. Double quotes in reason become single quotes so they cannot end the
     * hand-built JSON string early.
     */
    fun insertGateEvent(
        gateId: String,
        fromStatus: CommercialProofStatus?,
        toStatus: CommercialProofStatus,
        actor: String,
        reason: String,
    ): Int = db.withConnection { c ->
        val payload = """{"gateId":"$gateId","from":"${fromStatus?.name}","to":"${toStatus.name}","reason":"${reason.replace("\"", "'")}"}"""
        c.prepareStatement(
            """INSERT INTO commercial_proof_event(event_id, gate_id, from_status, to_status, actor, occurred_at, event_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)""",
        ).use { ps ->
            ps.setString(1, UUID.randomUUID().toString())
            ps.setString(2, gateId)
            ps.setString(3, fromStatus?.name)
            ps.setString(4, toStatus.name)
            ps.setString(5, actor)
            ps.setString(6, Clock.System.now().toString())
            ps.setString(7, payload)
            ps.executeUpdate()
        }
    }

    /**
     * Returns the stored event JSON strings unparsed, in ascending text order of occurred_at; an
     * unknown gateId gives an empty list.
     */
    fun loadGateEvents(gateId: String): List<String> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT event_json FROM commercial_proof_event WHERE gate_id = ? ORDER BY occurred_at ASC",
        ).use { ps ->
            ps.setString(1, gateId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.getString(1)) }
            }
        }
    }
}
