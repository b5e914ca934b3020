/*
 * Stores the institution's domain records in relational tables and reads them back. Each typed
 * record is written as a full JSON document, alongside a few columns copied out of it for keys,
 * filtering and ordering. Loads read only the JSON column and decode it, so the JSON is what
 * callers get back. Canonical entries and events hold JSON strings from the caller rather than
 * typed objects. Every method makes one db.withConnection call, and the only state the methods
 * share is the Json instance.
 */
package app.host.persistence

import app.shared.domain.BeliefRecord
import app.shared.domain.CellGenealogy
import app.shared.domain.CompanyGenome
import app.shared.domain.MissionCell
import app.shared.domain.RealityMergeRequest
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Each write returns the JDBC update count, which is the number of affected rows.
 */
class InstitutionRepository(private val db: Database) {
    /**
     * encodeDefaults writes default-valued fields into the stored JSON. ignoreUnknownKeys lets
     * stored JSON with keys the current classes lack still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Has no ON CONFLICT clause, so a key clash enforced by the schema surfaces as an exception.
     * Storing a new version means inserting another row.
     */
    fun insertGenome(genome: CompanyGenome): Int = db.withConnection { c ->
        c.prepareStatement("INSERT INTO company_genome(genome_id, version, created_at, genome_json) VALUES(?, ?, ?, ?)").use {
            it.setString(1, genome.genomeId); it.setInt(2, genome.version); it.setString(3, genome.createdAt.toString())
            it.setString(4, json.encodeToString(CompanyGenome.serializer(), genome)); return@use it.executeUpdate()
        }
    }

    /**
     * Picks the row with the highest version, so stored versions 1, 2 and 3 return the version-3
     * genome. An unknown id returns null.
     */
    fun loadLatestGenome(genomeId: String): CompanyGenome? = db.withConnection { c ->
        c.prepareStatement("SELECT genome_json FROM company_genome WHERE genome_id = ? ORDER BY version DESC LIMIT 1").use { ps ->
            ps.setString(1, genomeId); ps.executeQuery().use { rs -> if (!rs.next()) null else json.decodeFromString(CompanyGenome.serializer(), rs.getString(1)) }
        }
    }

    /**
     * This upsert makes the last write win per entry_key, and the row records which merge request
     * set it.
     */
    internal fun applyCanonicalEntry(entryKey: String, entryJson: String, mergeRequestId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO canonical_main_entry(entry_key, entry_json, merged_at, merge_request_id)
               VALUES(?, ?, ?, ?)
               ON CONFLICT(entry_key) DO UPDATE SET entry_json = excluded.entry_json,
                 merged_at = excluded.merged_at, merge_request_id = excluded.merge_request_id"""
        ).use {
            it.setString(1, entryKey); it.setString(2, entryJson)
            // merged_at comes from the clock at write time, not from the caller.
            it.setString(3, Clock.System.now().toString()); it.setString(4, mergeRequestId)
            return@use it.executeUpdate()
        }
    }

    /**
     * Returns the raw JSON string without decoding it, or null if the key is absent.
     */
    fun loadCanonicalEntry(entryKey: String): String? = db.withConnection { c ->
        c.prepareStatement("SELECT entry_json FROM canonical_main_entry WHERE entry_key = ?").use { ps ->
            ps.setString(1, entryKey); ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /**
     * entry_key is the conflict key of applyCanonicalEntry, so keys are unique here. The map is
     * built in entry_key order, and an empty table yields an empty map.
     */
    fun loadCanonicalEntries(): Map<String, String> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT entry_key, entry_json FROM canonical_main_entry ORDER BY entry_key").use { rs ->
            buildMap<String, String> {
                while (rs.next()) put(rs.getString(1), rs.getString(2))
            }
        }
    }

    /**
     * On conflict, only status and cell_json change. parent_objective_id, branch_id, generation
     * and created_at keep their first-inserted values, even if the new cell_json differs.
     */
    fun upsertCell(cell: MissionCell): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO mission_cell(mission_cell_id, parent_objective_id, branch_id, generation, status, created_at, cell_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(mission_cell_id) DO UPDATE SET status = excluded.status, cell_json = excluded.cell_json"""
        ).use {
            it.setString(1, cell.missionCellId); it.setString(2, cell.parentObjectiveId)
            it.setString(3, cell.branchId); it.setInt(4, cell.generation)
            // status is stored as the enum constant's name, which is the string that loadCells
            // compares against.
            it.setString(5, cell.status.name); it.setString(6, cell.createdAt.toString()); it.setString(7, json.encodeToString(MissionCell.serializer(), cell))
            return@use it.executeUpdate()
        }
    }

    /**
     * Decodes from cell_json, so the result reflects the latest upsert even where the other
     * columns kept their older values.
     */
    fun loadCell(cellId: String): MissionCell? = db.withConnection { c ->
        c.prepareStatement("SELECT cell_json FROM mission_cell WHERE mission_cell_id = ?").use { ps ->
            ps.setString(1, cellId); ps.executeQuery().use { rs -> if (!rs.next()) null else json.decodeFromString(MissionCell.serializer(), rs.getString(1)) }
        }
    }

    // A null status loads every cell regardless of status.
    fun loadCells(status: String? = null): List<MissionCell> = db.withConnection { c ->
        if (status == null) {
            // Cells come back ordered by the created_at text, and cells with equal text come back
            // in rowid order.
            c.createStatement().executeQuery("SELECT cell_json FROM mission_cell ORDER BY created_at ASC, rowid ASC").use { rs ->
                buildList<MissionCell> { while (rs.next()) add(json.decodeFromString(MissionCell.serializer(), rs.getString(1))) }
            }
        } else {
            // The status must match the stored enum name exactly. An unmatched string returns an
            // empty list rather than failing.
            c.prepareStatement("SELECT cell_json FROM mission_cell WHERE status = ? ORDER BY created_at ASC, rowid ASC").use { ps ->
                ps.setString(1, status); ps.executeQuery().use { rs -> buildList<MissionCell> { while (rs.next()) add(json.decodeFromString(MissionCell.serializer(), rs.getString(1))) } }
            }
        }
    }

    /**
     * Plain insert with no conflict handling, so recording the same genealogyId twice relies on
     * the schema to reject it.
     */
    fun insertGenealogy(entry: CellGenealogy): Int = db.withConnection { c ->
        c.prepareStatement("INSERT INTO cell_genealogy(genealogy_id, parent_cell_id, child_cell_id, created_at, genealogy_json) VALUES(?, ?, ?, ?, ?)").use {
            it.setString(1, entry.genealogyId); it.setString(2, entry.parentCellId); it.setString(3, entry.childCellId)
            it.setString(4, entry.createdAt.toString()); it.setString(5, json.encodeToString(CellGenealogy.serializer(), entry)); return@use it.executeUpdate()
        }
    }

    /**
     * Returns every parent-to-child link in one list ordered by creation. Filtering by cell is
     * left to the caller.
     */
    fun loadGenealogy(): List<CellGenealogy> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT genealogy_json FROM cell_genealogy ORDER BY created_at ASC, rowid ASC").use { rs ->
            buildList<CellGenealogy> { while (rs.next()) add(json.decodeFromString(CellGenealogy.serializer(), rs.getString(1))) }
        }
    }

    /**
     * On conflict, only decision and request_json are updated. branch_id, claim_class,
     * evidence_tier and requested_at stay as first written.
     */
    fun upsertMergeRequest(request: RealityMergeRequest): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO reality_merge_request(merge_request_id, branch_id, claim_class, evidence_tier, decision, requested_at, request_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(merge_request_id) DO UPDATE SET decision = excluded.decision, request_json = excluded.request_json"""
        ).use {
            it.setString(1, request.mergeRequestId); it.setString(2, request.branchId)
            it.setString(3, request.claimClass.name); it.setString(4, request.evidenceTier.name)
            // Every enum column stores the constant's name.
            it.setString(5, request.decision.name); it.setString(6, request.requestedAt.toString()); it.setString(7, json.encodeToString(RealityMergeRequest.serializer(), request))
            return@use it.executeUpdate()
        }
    }

    fun loadMergeRequest(id: String): RealityMergeRequest? = db.withConnection { c ->
        c.prepareStatement("SELECT request_json FROM reality_merge_request WHERE merge_request_id = ?").use { ps ->
            ps.setString(1, id); ps.executeQuery().use { rs -> if (!rs.next()) null else json.decodeFromString(RealityMergeRequest.serializer(), rs.getString(1)) }
        }
    }

    /**
     * Ordered by the stored requested_at text, with rowid breaking ties.
     */
    fun loadMergeRequests(): List<RealityMergeRequest> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT request_json FROM reality_merge_request ORDER BY requested_at ASC, rowid ASC").use { rs ->
            buildList<RealityMergeRequest> { while (rs.next()) add(json.decodeFromString(RealityMergeRequest.serializer(), rs.getString(1))) }
        }
    }

    /**
     * On conflict, freshness, last_verified_at and belief_json are all replaced, so only belief_id
     * is fixed.
     */
    fun upsertBelief(belief: BeliefRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO belief_record(belief_id, freshness, last_verified_at, belief_json)
               VALUES(?, ?, ?, ?)
               ON CONFLICT(belief_id) DO UPDATE SET freshness = excluded.freshness,
                 last_verified_at = excluded.last_verified_at, belief_json = excluded.belief_json"""
        ).use {
            it.setString(1, belief.beliefId); it.setString(2, belief.freshness.name)
            it.setString(3, belief.lastVerifiedAt.toString()); it.setString(4, json.encodeToString(BeliefRecord.serializer(), belief))
            return@use it.executeUpdate()
        }
    }

    /**
     * There is no ORDER BY clause, so the order of the returned beliefs is whatever the database
     * yields.
     */
    fun loadBeliefs(): List<BeliefRecord> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT belief_json FROM belief_record").use { rs ->
            buildList<BeliefRecord> { while (rs.next()) add(json.decodeFromString(BeliefRecord.serializer(), rs.getString(1))) }
        }
    }

    /**
     * The payload is stored as given without being parsed.
     */
    fun insertEvent(eventType: String, subjectId: String, payloadJson: String): Int = db.withConnection { c ->
        c.prepareStatement("INSERT INTO institution_event(event_id, event_type, subject_id, occurred_at, payload_json) VALUES(?, ?, ?, ?, ?)").use {
            // The event id and occurred_at are generated here, so the same event inserted twice
            // produces two rows.
            it.setString(1, UUID.randomUUID().toString()); it.setString(2, eventType); it.setString(3, subjectId)
            it.setString(4, Clock.System.now().toString()); it.setString(5, payloadJson)
            return@use it.executeUpdate()
        }
    }

    /**
     * Each Triple holds the event type, subject id and payload JSON, in that order. Ordering is by
     * occurrence time text, with rowid breaking ties.
     */
    fun loadEvents(): List<Triple<String, String, String>> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT event_type, subject_id, payload_json FROM institution_event ORDER BY occurred_at ASC, rowid ASC").use { rs ->
            buildList<Triple<String, String, String>> {
                while (rs.next()) add(Triple(rs.getString(1), rs.getString(2), rs.getString(3)))
            }
        }
    }
}
