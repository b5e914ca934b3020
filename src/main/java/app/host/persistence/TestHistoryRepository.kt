/*
 * Records and reads model and agent test history in SQL tables, and guards agent tests with an
 * idempotency row. admitAgentTest either replays a finished result stored under the request key,
 * rejects a reused or unfinished key, or inserts a claim holding the request fingerprint and a
 * random owner. The caller then runs the test and passes the Claimed admission to
 * completeAgentTest. That method writes the history row and stores the result back into the
 * idempotency row. The recent-history queries map rows back to typed records, newest first.
 */
package app.host.persistence

import app.host.provider.actionFingerprint
import app.shared.contracts.http.TestAgentResult
import java.sql.Connection
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TestHistoryRepository(private val db: Database) {
    /**
     * encodeDefaults writes the null result into claim rows explicitly, and ignoreUnknownKeys lets
     * stored JSON with extra fields still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    internal fun admitAgentTest(
        workspaceId: String,
        agentId: String,
        key: String,
        fingerprint: String,
        expectedRevision: Long?,
    ): AgentTestAdmission = db.transaction { connection ->
        val storageKey = "agent-test:${actionFingerprint(workspaceId, agentId, key)}"
        // An existing row decides the outcome: a different fingerprint is an idempotency conflict,
        // a stored result is replayed, and a claim with no result is rejected so a test that may
        // already have run is never started again.
        readAgentAction(connection, storageKey)?.let { stored ->
            if (stored.fingerprint != fingerprint) throw AgentActionRejectedException(
                "IDEMPOTENCY_CONFLICT",
                "test key was used for a different Agent request",
            )
            return@transaction stored.result?.let(AgentTestAdmission::Replayed)
                ?: throw AgentActionRejectedException("TEST_OUTCOME_UNKNOWN", "the original Agent test did not finalize; it will not be repeated")
        }
        // The profile is loaded only for new claims, and an agent belonging to another workspace
        // is reported as NOT_FOUND, the same as a missing one.
        val profile = AgentDefinitionRepository(db).profile(agentId)
            ?.takeIf { it.workspaceId == workspaceId }
            ?: throw AgentActionRejectedException("NOT_FOUND", "Agent not found")
        // A null expectedRevision skips the staleness check entirely.
        if (expectedRevision != null && profile.revision != expectedRevision) {
            throw AgentActionRejectedException("STALE_AGENT", "Agent changed after this screen loaded; reload before testing")
        }
        // The random owner ties completion to this exact claim, and completeAgentTest compares it
        // before writing.
        val owner = UUID.randomUUID().toString()
        // The claim row starts with no result, so until completion any retry with the same key
        // gets TEST_OUTCOME_UNKNOWN.
        connection.prepareStatement("INSERT INTO idempotency(key,result,created_at) VALUES(?,?,?)").use {
            it.setString(1, storageKey)
            it.setString(2, json.encodeToString(StoredAgentTest(fingerprint, owner)))
            it.setString(3, Clock.System.now().toString())
            it.executeUpdate()
        }
        AgentTestAdmission.Claimed(storageKey, owner, profile)
    }

    /**
     * Expects the Claimed value from admitAgentTest and the same fingerprint. The check fails if
     * the owner or fingerprint differ or a result was already stored.
     */
    internal fun completeAgentTest(claim: AgentTestAdmission.Claimed, fingerprint: String, result: TestAgentResult) {
        db.transaction { connection ->
            val stored = requireNotNull(readAgentAction(connection, claim.storageKey))
            check(stored.owner == claim.owner && stored.fingerprint == fingerprint && stored.result == null) {
                "Agent test ownership changed before completion"
            }
            // The history row reuses the idempotency storage key as its id.
            recordAgentTest(
                id = claim.storageKey,
                agentId = result.agentId,
                modelId = result.modelId,
                modelName = result.modelName,
                executionLocation = result.executionLocation.name,
                success = result.success,
                responsePreview = result.responsePreview,
                latencyMs = result.latencyMs,
                failureReason = result.failureReason,
            )
            // Storing the result makes later admissions with this key return Replayed, and the
            // check requires exactly one row to be updated.
            connection.prepareStatement("UPDATE idempotency SET result = ? WHERE key = ?").use {
                it.setString(1, json.encodeToString(stored.copy(result = result)))
                it.setString(2, claim.storageKey)
                check(it.executeUpdate() == 1)
            }
        }
    }

    /**
     * The result column holds StoredAgentTest JSON, and the method returns null when no row exists
     * for the key.
     */
    private fun readAgentAction(connection: Connection, key: String): StoredAgentTest? =
        connection.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { statement ->
            statement.setString(1, key)
            statement.executeQuery().use { rows ->
                if (rows.next()) json.decodeFromString(rows.getString(1)) else null
            }
        }

    // ---- Model Test History ----

    fun recordModelTest(id: String, modelId: String, success: Boolean, responsePreview: String, latencyMs: Long?, failureReason: String?) {
        db.withConnection { c ->
            c.prepareStatement("INSERT OR REPLACE INTO model_test_history(id, model_id, success, response_preview, latency_ms, failure_reason, created_at) VALUES(?,?,?,?,?,?,?)").use { ps ->
                ps.setString(1, id)
                ps.setString(2, modelId)
                ps.setInt(3, if (success) 1 else 0)
                // Previews are cut to their first 1000 characters, and a missing latency is
                // written as SQL NULL so the mapper reads it back as null.
                ps.setString(4, responsePreview.take(1000))
                if (latencyMs != null) ps.setLong(5, latencyMs) else ps.setNull(5, java.sql.Types.BIGINT)
                ps.setString(6, failureReason)
                ps.setString(7, Clock.System.now().toString())
                ps.executeUpdate()
            }
        }
    }

    fun recordAgentTest(
        id: String,
        agentId: String,
        modelId: String,
        modelName: String,
        executionLocation: String,
        success: Boolean,
        responsePreview: String,
        latencyMs: Long?,
        failureReason: String?,
    ) {
        db.withConnection { c ->
            c.prepareStatement("INSERT OR REPLACE INTO agent_test_history(id, agent_id, model_id, model_name, execution_location, success, response_preview, latency_ms, failure_reason, created_at) VALUES(?,?,?,?,?,?,?,?,?,?)").use { ps ->
                ps.setString(1, id)
                ps.setString(2, agentId)
                ps.setString(3, modelId)
                ps.setString(4, modelName)
                ps.setString(5, executionLocation)
                ps.setInt(6, if (success) 1 else 0)
                ps.setString(7, responsePreview.take(1000))
                if (latencyMs != null) ps.setLong(8, latencyMs) else ps.setNull(8, java.sql.Types.BIGINT)
                ps.setString(9, failureReason)
                ps.setString(10, Clock.System.now().toString())
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns at most limit rows, 5 by default, ordered by the created_at text in descending
     * order.
     */
    fun recentModelTests(modelId: String, limit: Int = 5): List<ModelTestRow> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM model_test_history WHERE model_id = ? ORDER BY created_at DESC LIMIT ?").use { ps ->
            ps.setString(1, modelId)
            ps.setInt(2, limit)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<ModelTestRow>()
                while (rs.next()) out.add(mapModelTest(rs))
                out
            }
        }
    }

    fun recentAgentTests(agentId: String, limit: Int = 5): List<AgentTestRow> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM agent_test_history WHERE agent_id = ? ORDER BY created_at DESC LIMIT ?").use { ps ->
            ps.setString(1, agentId)
            ps.setInt(2, limit)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<AgentTestRow>()
                while (rs.next()) out.add(mapAgentTest(rs))
                out
            }
        }
    }

    private fun mapModelTest(rs: java.sql.ResultSet) = ModelTestRow(
        id = rs.getString("id"),
        modelId = rs.getString("model_id"),
        success = rs.getInt("success") == 1,
        responsePreview = rs.getString("response_preview"),
        latencyMs = rs.getLong("latency_ms").let { if (rs.wasNull()) null else it },
        failureReason = rs.getString("failure_reason"),
        createdAt = Instant.parse(rs.getString("created_at")),
    )

    /**
     * Serialized into idempotency.result, where a null result marks a claimed test that has not
     * yet finished.
     */
    @kotlinx.serialization.Serializable
    private data class StoredAgentTest(
        val fingerprint: String,
        val owner: String,
        val result: TestAgentResult? = null,
    )

    /**
     * Mirrors mapModelTest and adds the agent, model name and execution location columns.
     */
    private fun mapAgentTest(rs: java.sql.ResultSet) = AgentTestRow(
        id = rs.getString("id"),
        agentId = rs.getString("agent_id"),
        modelId = rs.getString("model_id"),
        modelName = rs.getString("model_name"),
        executionLocation = rs.getString("execution_location"),
        success = rs.getInt("success") == 1,
        responsePreview = rs.getString("response_preview"),
        latencyMs = rs.getLong("latency_ms").let { if (rs.wasNull()) null else it },
        failureReason = rs.getString("failure_reason"),
        createdAt = Instant.parse(rs.getString("created_at")),
    )
}
