/*
 * Records one row for each skill use and reads those rows back by skill version. record stores
 * Instants as text, enums by name and the two string lists as JSON array text. mapRow reverses
 * each of these, and decodeList turns a null or blank column into an empty list. forVersion
 * returns full rows, and countByOutcome gives only a count of successes and a total. A single Json
 * instance serves both encoding and decoding.
 */
package app.host.persistence

import app.shared.contracts.http.SkillErrorCategoryDto
import app.shared.contracts.http.SkillUsageEvidenceDto
import app.shared.contracts.http.SkillUsageOutcomeDto
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.sql.ResultSet
import java.sql.Types

/**
 * Evidence recorder and query surface for skill usage.
 */
class SkillUsageEvidenceRepository(private val db: Database) {

    /**
     * Shared by record and decodeList, so lists are written and read with the same configuration.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Writes a single row. Lists are stored as JSON arrays: listOf("a", "b") becomes ["a","b"],
     * and an empty list becomes [], which reads back as empty.
     */
    fun record(
        id: String,
        skillVersionId: String,
        agentId: String?,
        instructionRef: String?,
        testRef: String?,
        modelId: String?,
        providerId: String?,
        startTime: Instant,
        endTime: Instant?,
        outcome: SkillUsageOutcomeDto,
        assertions: List<String>,
        userCorrection: String?,
        errorCategory: SkillErrorCategoryDto?,
        evidenceReferences: List<String>
    ) {
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO skill_usage_evidence(id, skill_version_id, agent_id, instruction_ref, test_ref,
               model_id, provider_id, start_time, end_time, outcome, assertions, user_correction,
               error_category, evidence_references) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, skillVersionId)
                ps.setString(3, agentId)
                ps.setString(4, instructionRef)
                ps.setString(5, testRef)
                ps.setString(6, modelId)
                ps.setString(7, providerId)
                ps.setString(8, startTime.toString())
                // An unfinished use may have no endTime; it is stored as SQL NULL with a VARCHAR
                // type, and mapRow turns NULL back into null.
                if (endTime != null) ps.setString(9, endTime.toString()) else ps.setNull(9, Types.VARCHAR)
                ps.setString(10, outcome.name)
                ps.setString(11, json.encodeToString(ListSerializer(String.serializer()), assertions))
                ps.setString(12, userCorrection)
                // A null errorCategory becomes null through ?.name, and mapRow's ?.let leaves it
                // null on the way back.
                ps.setString(13, errorCategory?.name)
                ps.setString(14, json.encodeToString(ListSerializer(String.serializer()), evidenceReferences))
                ps.executeUpdate()
            }
        }
    }

    /**
     * Rows come newest start_time first, and the result is an empty list when the version has no
     * evidence.
     */
    fun forVersion(skillVersionId: String): List<SkillUsageEvidenceDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM skill_usage_evidence WHERE skill_version_id=? ORDER BY start_time DESC")
            .use { ps -> ps.setString(1, skillVersionId)
                ps.executeQuery().use { rs ->
                    val out = mutableListOf<SkillUsageEvidenceDto>()
                    while (rs.next()) out.add(mapRow(rs))
                    out
                }
            }
    }

    /**
     * The pair is (successes, total), in that order. With no matching rows, COUNT gives 0 and SUM
     * gives SQL NULL, which getInt reads as 0, so the result is (0, 0). Three rows with two of
     * them SUCCESS give (2, 3).
     */
    fun countByOutcome(skillVersionId: String): Pair<Int, Int> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COUNT(*) AS total, SUM(CASE WHEN outcome='SUCCESS' THEN 1 ELSE 0 END) AS ok " +
                "FROM skill_usage_evidence WHERE skill_version_id=?"
        ).use { ps -> ps.setString(1, skillVersionId)
            ps.executeQuery().use { rs ->
                if (rs.next()) (rs.getInt("ok") to rs.getInt("total")) else (0 to 0)
            }
        }
    }

    /**
     * Expects the cursor to be on a row already. Instant.parse and valueOf throw on text in a form
     * record does not write.
     */
    private fun mapRow(rs: ResultSet) = SkillUsageEvidenceDto(
        id = rs.getString("id"),
        skillVersionId = rs.getString("skill_version_id"),
        agentId = rs.getString("agent_id"),
        instructionRef = rs.getString("instruction_ref"),
        testRef = rs.getString("test_ref"),
        modelId = rs.getString("model_id"),
        providerId = rs.getString("provider_id"),
        startTime = Instant.parse(rs.getString("start_time")),
        endTime = rs.getString("end_time")?.let { Instant.parse(it) },
        outcome = SkillUsageOutcomeDto.valueOf(rs.getString("outcome")),
        assertions = decodeList(rs.getString("assertions")),
        userCorrection = rs.getString("user_correction"),
        errorCategory = rs.getString("error_category")?.let { SkillErrorCategoryDto.valueOf(it) },
        evidenceReferences = decodeList(rs.getString("evidence_references"))
    )

    private fun decodeList(s: String?): List<String> =
        if (s.isNullOrBlank()) emptyList() else json.decodeFromString(ListSerializer(String.serializer()), s)
}
