package app.host.persistence

import app.shared.contracts.http.EvaluationResultDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.sql.ResultSet

/** Persists evaluation runs and per-scenario results. */
class EvaluationRepository(private val db: Database) {
    /**
     * Shared by recordResult and decodeList for the JSON text columns that hold string lists;
     * ignoreUnknownKeys only matters when decoding objects, so for plain string arrays it mostly
     * has no effect.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Inserts a run with passed_count and failed_count both 0, so hasPassingRun cannot find a
     * passing run until updateCounts sets the final counts and passing results are recorded.
     */
    fun createRun(id: String, skillVersionId: String, agentId: String, mode: String,
                  compareVersionId: String?, compareModelId: String?, contentHash: String? = null): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO evaluation_run(id, skill_version_id, agent_id, mode, compare_version_id,
               compare_model_id, passed_count, failed_count, created_at, content_hash)
               VALUES(?,?,?,?,?,?,0,0,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, skillVersionId); ps.setString(3, agentId); ps.setString(4, mode)
            // Nullable comparison fields are bound with setNull and an explicit SQL type, which
            // stores NULL rather than a string.
            if (compareVersionId != null) ps.setString(5, compareVersionId) else ps.setNull(5, java.sql.Types.VARCHAR)
            if (compareModelId != null) ps.setString(6, compareModelId) else ps.setNull(6, java.sql.Types.VARCHAR)
            // The timestamp is stored as ISO-8601 text from Instant.toString, so text ordering in
            // resultsForRun matches time ordering as long as every row uses this format.
            ps.setString(7, now); ps.setString(8, contentHash); ps.executeUpdate()
        }
        // Parsing the stored string returns exactly the instant written to the row, not a second
        // clock read.
        Instant.parse(now)
    }

    fun recordResult(r: EvaluationResultDto): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO evaluation_result(id, evaluation_id, skill_version_id, agent_id, model_id,
               provider_id, execution_location, scenario_name, input, actual_result, passed,
               failure_reasons, safety_violations, duration_ms, input_tokens, output_tokens,
               evidence_references, created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, "er-${r.evaluationId}-${System.nanoTime()}"); ps.setString(2, r.evaluationId); ps.setString(3, r.skillVersionId)
            ps.setString(4, r.agentId); ps.setString(5, r.modelId); ps.setString(6, r.providerId)
            // Input and actual result are cut to their first 2000 characters, so resultsForRun can
            // return shortened text for long inputs.
            ps.setString(7, r.executionLocation); ps.setString(8, r.scenarioName); ps.setString(9, r.input.take(2000))
            ps.setString(10, r.actualResult.take(2000)); ps.setInt(11, if (r.passed) 1 else 0)
            ps.setString(12, json.encodeToString(ListSerializer(String.serializer()), r.failureReasons))
            ps.setString(13, json.encodeToString(ListSerializer(String.serializer()), r.safetyViolations))
            // let returns Unit (not null) after setInt, so the elvis branch runs only when the
            // token count is null.
            ps.setLong(14, r.durationMs); r.inputTokens?.let { ps.setInt(15, it) } ?: ps.setNull(15, java.sql.Types.INTEGER)
            r.outputTokens?.let { ps.setInt(16, it) } ?: ps.setNull(16, java.sql.Types.INTEGER)
            ps.setString(17, json.encodeToString(ListSerializer(String.serializer()), r.evidenceReferences))
            ps.setString(18, r.createdAt.toString()); ps.executeUpdate()
        }
    }

    /**
     * Overwrites both counters with the given totals rather than adding to them, so callers pass
     * full-run totals.
     */
    fun updateCounts(evaluationId: String, passed: Int, failed: Int): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE evaluation_run SET passed_count=?, failed_count=? WHERE id=?").use { ps ->
            ps.setInt(1, passed); ps.setInt(2, failed); ps.setString(3, evaluationId); ps.executeUpdate()
        }
    }

    /**
     * Rows come back oldest first by the stored created_at text; an unknown evaluation id yields
     * an empty list.
     */
    fun resultsForRun(evaluationId: String): List<EvaluationResultDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM evaluation_result WHERE evaluation_id=? ORDER BY created_at ASC").use { ps ->
            ps.setString(1, evaluationId); ps.executeQuery().use { rs -> buildList { while (rs.next()) add(mapResult(rs)) } }
        }
    }

    /** A passing run must match the content hash, have no failed results and cover every given scenario. */
    fun hasPassingRun(skillVersionId: String, contentHash: String, scenarioNames: Set<String>): Boolean {
        // An empty set would produce an invalid empty IN () list, so it is rejected with
        // IllegalArgumentException before any query runs.
        require(scenarioNames.isNotEmpty()) { "evaluation scenarios are required" }
        return db.withConnection { connection ->
            val placeholders = scenarioNames.joinToString(",") { "?" }
            // A run qualifies only if its own failed_count is 0, none of its results failed, and
            // its passing results for this skill version cover every requested scenario name;
            // passing results for other scenario names are ignored.
            connection.prepareStatement(
                """SELECT 1 FROM evaluation_run run
                    JOIN evaluation_result result ON result.evaluation_id=run.id
                    WHERE run.skill_version_id=? AND run.content_hash=? AND run.failed_count=0
                        AND result.skill_version_id=? AND result.passed=1
                        AND result.scenario_name IN ($placeholders)
                        AND NOT EXISTS (
                            SELECT 1 FROM evaluation_result failed
                            WHERE failed.evaluation_id=run.id AND failed.passed=0
                        )
                    GROUP BY run.id
                    HAVING COUNT(DISTINCT result.scenario_name)=?
                    LIMIT 1"""
            ).use { statement ->
                statement.setString(1, skillVersionId)
                statement.setString(2, contentHash)
                // The same skill version id is bound twice because results must match it too, not
                // only the run.
                statement.setString(3, skillVersionId)
                // Scenario parameters start at index 4 after the three fixed ones; with two names
                // they fill 4 and 5, and the HAVING count goes to 6.
                scenarioNames.forEachIndexed { index, name ->
                    statement.setString(index + 4, name)
                }
                // Requiring the distinct count to equal the set size means each requested scenario
                // has at least one passing result in that run.
                statement.setInt(scenarioNames.size + 4, scenarioNames.size)
                // True if at least one run row qualifies; LIMIT 1 stops after the first.
                statement.executeQuery().use { it.next() }
            }
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is checked right after each token read to restore
     * null.
     */
    private fun mapResult(rs: ResultSet) = EvaluationResultDto(
        evaluationId = rs.getString("evaluation_id"), skillVersionId = rs.getString("skill_version_id"),
        agentId = rs.getString("agent_id"), modelId = rs.getString("model_id"), providerId = rs.getString("provider_id"),
        executionLocation = rs.getString("execution_location"), scenarioName = rs.getString("scenario_name"),
        input = rs.getString("input"), actualResult = rs.getString("actual_result"),
        passed = rs.getInt("passed") == 1, failureReasons = decodeList(rs.getString("failure_reasons")),
        safetyViolations = decodeList(rs.getString("safety_violations")), durationMs = rs.getLong("duration_ms"),
        inputTokens = rs.getInt("input_tokens").let { if (rs.wasNull()) null else it },
        outputTokens = rs.getInt("output_tokens").let { if (rs.wasNull()) null else it },
        createdAt = Instant.parse(rs.getString("created_at")),
        evidenceReferences = decodeList(rs.getString("evidence_references")))
    /**
     * Null or blank column text decodes to an empty list instead of a parse failure.
     */
    private fun decodeList(s: String?): List<String> =
        if (s.isNullOrBlank()) emptyList() else json.decodeFromString(ListSerializer(String.serializer()), s)
}
