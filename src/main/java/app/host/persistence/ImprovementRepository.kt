/*
 * Stores and reads improvement observations and proposals in two SQL tables, with each call
 * running inside its own Database.withConnection scope. List fields are written as JSON string
 * arrays and turned back into lists by decodeList. Enum fields are stored by constant name and
 * rebuilt with valueOf. New rows are inserted in a fixed starting state (OPEN or DRAFT) and
 * stamped with the current instant as text; the set...State methods are the only later writes.
 * Reads map each result row through mapObservation or mapProposal, and per-skill lists come back
 * newest first by created_at.
 */
package app.host.persistence

import app.shared.contracts.http.ObservationSeverityDto
import app.shared.contracts.http.ObservationSourceTypeDto
import app.shared.contracts.http.ObservationStateDto
import app.shared.contracts.http.ProposalStateDto
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ImprovementRepository(private val db: Database) {
    /**
     * One Json instance is shared by every encode and decode of the list columns, so both
     * directions use the same settings.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * One improvement_observation row as read back; the nullable fields are the columns that
     * createObservation may leave null.
     */
    data class ObservationRow(
        val id: String,
        val skillId: String,
        val sourceType: ObservationSourceTypeDto,
        val sourceReference: String?,
        val agentId: String?,
        val skillVersionId: String?,
        val summary: String,
        val evidence: List<String>,
        val severity: ObservationSeverityDto,
        val userImpact: String?,
        val suggestedAction: String?,
        val state: ObservationStateDto,
        val createdAt: Instant,
    )

    /**
     * One improvement_proposal row; the three lists are decoded from JSON columns and
     * modelGenerated comes from an integer column.
     */
    data class ProposalRow(
        val id: String,
        val skillId: String,
        val currentVersionId: String,
        val proposedVersionId: String,
        val proposedChanges: String,
        val reason: String,
        val expectedImprovement: String,
        val potentialRisks: List<String>,
        val requiredEvaluation: List<String>,
        val proposedBy: String,
        val modelGenerated: Boolean,
        val state: ProposalStateDto,
        val sourceObservationIds: List<String>,
        val createdAt: Instant,
    )

    /**
     * The new row's state is fixed to OPEN in the SQL rather than taken from the caller; the
     * return value is the created_at that was written.
     */
    fun createObservation(
        id: String,
        skillId: String,
        sourceType: ObservationSourceTypeDto,
        summary: String,
        severity: ObservationSeverityDto,
        sourceReference: String?,
        agentId: String?,
        skillVersionId: String?,
        evidence: List<String>,
        userImpact: String?,
        suggestedAction: String?,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO improvement_observation(id, skill_id, source_type, source_reference, agent_id,
               skill_version_id, summary, evidence, severity, user_impact, suggested_action, state, created_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?, 'OPEN', ?)"""
        ).use { ps ->
            ps.setString(1, id)
            // Parameter indexes follow the column list above, with state skipped because it is a
            // literal, so created_at is bound at 12.
            ps.setString(2, skillId)
            ps.setString(3, sourceType.name)
            ps.setString(4, sourceReference)
            ps.setString(5, agentId)
            ps.setString(6, skillVersionId)
            ps.setString(7, summary)
            // An empty evidence list is written as [] and reads back as an empty list.
            ps.setString(8, json.encodeToString(ListSerializer(String.serializer()), evidence))
            ps.setString(9, severity.name)
            ps.setString(10, userImpact)
            ps.setString(11, suggestedAction)
            ps.setString(12, now)
            ps.executeUpdate()
        }
        /**
         * Reparsing the same string that was stored means the returned instant equals what a later
         * read of this row yields.
         */
        Instant.parse(now)
    }

    /**
     * The update count is ignored, so an unknown id changes nothing and raises nothing; no state
     * transition is checked here.
     */
    fun setObservationState(id: String, state: ObservationStateDto): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE improvement_observation SET state=? WHERE id=?").use { ps ->
            ps.setString(1, state.name); ps.setString(2, id); ps.executeUpdate()
        }
    }

    /**
     * Returns the first matching row, or null when the id is absent.
     */
    fun observationRow(id: String): ObservationRow? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM improvement_observation WHERE id=?").use { ps ->
            ps.setString(1, id); ps.executeQuery().use { rs -> if (rs.next()) mapObservation(rs) else null }
        }
    }

    /**
     * Ordering is on the stored created_at text.
     */
    fun observationsForSkill(skillId: String): List<ObservationRow> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM improvement_observation WHERE skill_id=? ORDER BY created_at DESC").use { ps ->
            ps.setString(1, skillId)
            ps.executeQuery().use { rs -> val list = mutableListOf<ObservationRow>(); while (rs.next()) list.add(mapObservation(rs)); list }
        }
    }

    /**
     * valueOf throws IllegalArgumentException if a stored name is not an enum constant, and
     * Instant.parse throws on a malformed created_at, so one bad row fails the whole read.
     */
    private fun mapObservation(rs: ResultSet) = ObservationRow(
        id = rs.getString("id"),
        skillId = rs.getString("skill_id"),
        sourceType = ObservationSourceTypeDto.valueOf(rs.getString("source_type")),
        sourceReference = rs.getString("source_reference"),
        agentId = rs.getString("agent_id"),
        skillVersionId = rs.getString("skill_version_id"),
        summary = rs.getString("summary"),
        evidence = decodeList(rs.getString("evidence")),
        severity = ObservationSeverityDto.valueOf(rs.getString("severity")),
        userImpact = rs.getString("user_impact"),
        suggestedAction = rs.getString("suggested_action"),
        state = ObservationStateDto.valueOf(rs.getString("state")),
        createdAt = Instant.parse(rs.getString("created_at")),
    )

    /**
     * The new row starts as DRAFT; potentialRisks, requiredEvaluation and sourceObservationIds are
     * each stored as a JSON array.
     */
    fun createProposal(
        id: String,
        skillId: String,
        currentVersionId: String,
        proposedVersionId: String,
        proposedChanges: String,
        reason: String,
        expectedImprovement: String,
        potentialRisks: List<String>,
        requiredEvaluation: List<String>,
        proposedBy: String,
        modelGenerated: Boolean,
        sourceObservationIds: List<String>,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO improvement_proposal(id, skill_id, current_version_id, proposed_version_id,
               proposed_changes, reason, expected_improvement, potential_risks, required_evaluation,
               proposed_by, model_generated, state, source_observation_ids, created_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?, 'DRAFT', ?, ?)"""
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, skillId)
            ps.setString(3, currentVersionId)
            ps.setString(4, proposedVersionId)
            ps.setString(5, proposedChanges)
            ps.setString(6, reason)
            ps.setString(7, expectedImprovement)
            ps.setString(8, json.encodeToString(ListSerializer(String.serializer()), potentialRisks))
            ps.setString(9, json.encodeToString(ListSerializer(String.serializer()), requiredEvaluation))
            ps.setString(10, proposedBy)
            // The boolean is stored as 1 or 0, and mapProposal treats only 1 as true.
            ps.setInt(11, if (modelGenerated) 1 else 0)
            ps.setString(12, json.encodeToString(ListSerializer(String.serializer()), sourceObservationIds))
            ps.setString(13, now)
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * As with observations, a missing id updates zero rows without error and any target state is
     * accepted.
     */
    fun setProposalState(id: String, state: ProposalStateDto): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE improvement_proposal SET state=? WHERE id=?").use { ps ->
            ps.setString(1, state.name); ps.setString(2, id); ps.executeUpdate()
        }
    }

    /**
     * When several proposals name the same proposed version, the one with the highest rowid wins,
     * which is the most recently inserted row (the hosted dialect has no rowid, so there the newest
     * created_at wins, ties by id); null when none match.
     */
    fun proposalForVersion(versionId: String): ProposalRow? = db.withConnection { c ->
        val newest = if (db.hostDialect == Dialect.SQLITE) "rowid DESC LIMIT 1"
        else "TRY_CONVERT(datetimeoffset, created_at) DESC, id DESC OFFSET 0 ROWS FETCH NEXT 1 ROWS ONLY"
        // Only versionId is bound as a parameter; the interpolated ordering text is one of the two
        // fixed strings chosen above. TRY_CONVERT lets the hosted branch order by actual time
        // rather than by text.
        c.prepareStatement("SELECT * FROM improvement_proposal WHERE proposed_version_id=? ORDER BY $newest").use { ps ->
            ps.setString(1, versionId)
            // Only the first row in that order is mapped.
            ps.executeQuery().use { rs -> if (rs.next()) mapProposal(rs) else null }
        }
    }

    fun proposalRow(id: String): ProposalRow? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM improvement_proposal WHERE id=?").use { ps ->
            ps.setString(1, id); ps.executeQuery().use { rs -> if (rs.next()) mapProposal(rs) else null }
        }
    }

    /**
     * Same newest-first ordering on created_at text as observationsForSkill.
     */
    fun proposalsForSkill(skillId: String): List<ProposalRow> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM improvement_proposal WHERE skill_id=? ORDER BY created_at DESC").use { ps ->
            ps.setString(1, skillId)
            ps.executeQuery().use { rs -> val list = mutableListOf<ProposalRow>(); while (rs.next()) list.add(mapProposal(rs)); list }
        }
    }

    /**
     * Enum and instant parsing fail here the same way as in mapObservation.
     */
    private fun mapProposal(rs: ResultSet) = ProposalRow(
        id = rs.getString("id"),
        skillId = rs.getString("skill_id"),
        currentVersionId = rs.getString("current_version_id"),
        proposedVersionId = rs.getString("proposed_version_id"),
        proposedChanges = rs.getString("proposed_changes"),
        reason = rs.getString("reason"),
        expectedImprovement = rs.getString("expected_improvement"),
        potentialRisks = decodeList(rs.getString("potential_risks")),
        requiredEvaluation = decodeList(rs.getString("required_evaluation")),
        proposedBy = rs.getString("proposed_by"),
        modelGenerated = rs.getInt("model_generated") == 1,
        state = ProposalStateDto.valueOf(rs.getString("state")),
        sourceObservationIds = decodeList(rs.getString("source_observation_ids")),
        createdAt = Instant.parse(rs.getString("created_at")),
    )

    /**
     * Null or blank text gives an empty list, so a column left empty still reads. Otherwise the
     * text must be a JSON array of strings, for example ["a","b"] giving [a, b]; anything else
     * makes decodeFromString throw.
     */
    private fun decodeList(s: String?): List<String> =
        if (s.isNullOrBlank()) emptyList() else json.decodeFromString(ListSerializer(String.serializer()), s)
}
