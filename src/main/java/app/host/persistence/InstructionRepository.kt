/*
 * Stores and reads instruction records over JDBC connections lent by Database.withConnection, and
 * maps rows to the shared HTTP DTOs. insert first checks the idempotency table. On a miss it
 * writes the instruction row and its key mapping in one transaction. updateState guards writes
 * with a version column, while byId, byIdempotencyKey, forConversation, active and resumable all
 * turn their result sets into responses through readResponse. List-valued columns hold JSON text
 * encoded with the class's Json instance, timestamps hold Instant.toString text, and unknown state
 * or stage names read back as fixed defaults instead of failing.
 */
package app.host.persistence

import app.shared.contracts.http.DependencyEdgeDto
import app.shared.contracts.http.InstructionProgressEvent
import app.shared.contracts.http.InstructionResponse
import app.shared.contracts.http.InstructionStageDto
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.SelectedSkillVersionDto
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class InstructionRepository(private val db: Database) {
    /**
     * encodeDefaults writes default-valued DTO fields into stored JSON, and ignoreUnknownKeys lets
     * rows holding extra fields still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /** Result of an insert attempt. [created] is true when a fresh instruction row was written, false when an idempotency key was replayed. */
    data class InsertResult(val instructionId: String, val created: Boolean)

    /**
     * A replayed idempotency key returns the instruction id stored for it with created = false,
     * without reading or touching the instruction row itself.
     */
    fun insert(
        idempotencyKey: String,
        conversationId: String,
        originatingMessageId: String,
        requestedByUserId: String,
        summary: String,
        fullReference: String,
        assignedAgentIds: List<String>,
        coordinatingParentAgentId: String?,
    ): InsertResult = db.withConnection { conn ->
        // Idempotency replay short-circuit.
        conn.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            // The result column holds the id bound at the idempotency insert below, so a hit
            // yields the id of the row written under that key.
            ps.executeQuery().use { rs ->
                if (rs.next()) return@withConnection InsertResult(instructionId = rs.getString("result")!!, created = false)
            }
        }
        val now = Clock.System.now()
        /**
         * Ids are "i-" followed by a random UUID; stage transition rows use a "t-" prefix instead.
         */
        val id = "i-" + UUID.randomUUID()
        /**
         * Turning autoCommit off makes both inserts land or vanish together; the finally block
         * restores it whether the commit succeeds or fails.
         */
        conn.autoCommit = false
        try {
            conn.prepareStatement(
                """INSERT INTO instruction(
                    id, conversation_id, originating_message_id, requested_by_user_id, summary,
                    full_reference, assigned_agent_ids, coordinating_parent_agent_id,
                    selected_skill_versions, dependencies, state, stage, priority, failure_details,
                    evidence_references, idempotency_key, version, created_at, updated_at
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, conversationId)
                ps.setString(3, originatingMessageId)
                ps.setString(4, requestedByUserId)
                ps.setString(5, summary)
                ps.setString(6, fullReference)
                // Agent ids are stored as a JSON array, so listOf("a1", "a2") becomes ["a1","a2"]
                // and an empty list becomes [].
                ps.setString(7, json.encodeToString(ListSerializer(String.serializer()), assignedAgentIds))
                ps.setNullableString(8, coordinatingParentAgentId)
                // A new instruction starts with no skill versions, dependencies or evidence, state
                // QUEUED, stage PROPOSED, priority 0 and version 0. That 0 is the expectedVersion
                // the first updateState call must pass.
                ps.setString(9, "[]")
                ps.setString(10, "[]")
                ps.setString(11, "QUEUED")
                ps.setString(12, "PROPOSED")
                ps.setInt(13, 0)
                ps.setNull(14, java.sql.Types.VARCHAR)
                ps.setString(15, "[]")
                ps.setString(16, idempotencyKey)
                ps.setInt(17, 0)
                // created_at and updated_at start from the same instant; only updateState moves
                // updated_at afterwards.
                ps.setString(18, now.toString())
                ps.setString(19, now.toString())
                ps.executeUpdate()
            }
            conn.prepareStatement(
                "INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)"
            ).use { ps ->
                ps.setString(1, idempotencyKey)
                ps.setString(2, id)
                ps.setString(3, now.toString())
                ps.executeUpdate()
            }
            conn.commit()
            InsertResult(instructionId = id, created = true)
        } catch (exception: Exception) {
            // The rollback discards both inserts, and the original exception is rethrown unchanged
            // to the caller.
            conn.rollback(); throw exception
        } finally { conn.autoCommit = true }
    }

    /**
     * Appends one history row and returns the JDBC update count. It does not change the
     * instruction's own stage column, which only updateState writes.
     */
    fun recordStageTransition(instructionId: String, stage: InstructionStageDto, note: String?): Int = db.withConnection { conn ->
        conn.prepareStatement(
            "INSERT INTO instruction_stage_transition(id, instruction_id, stage, note, occurred_at) VALUES(?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, "t-" + UUID.randomUUID())
            ps.setString(2, instructionId)
            ps.setString(3, stage.name)
            ps.setNullableString(4, note)
            ps.setString(5, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Optimistic concurrency: the update matches only while the stored version equals
     * expectedVersion, and it raises the version by one. For example, a row at version 3 updated
     * with 3 moves to 4 and returns true, while a second caller still passing 3 matches nothing
     * and gets false. Because failureDetails defaults to null, omitting it clears any stored
     * failure text.
     */
    fun updateState(
        instructionId: String,
        expectedVersion: Long,
        newState: InstructionStateDto,
        newStage: InstructionStageDto,
        failureDetails: String? = null,
    ): Boolean = db.withConnection { conn ->
        conn.prepareStatement(
            """UPDATE instruction SET state = ?, stage = ?, failure_details = ?, version = version + 1,
               updated_at = ? WHERE id = ? AND version = ?"""
        ).use { ps ->
            ps.setString(1, newState.name)
            ps.setString(2, newStage.name)
            ps.setNullableString(3, failureDetails)
            ps.setString(4, Clock.System.now().toString())
            ps.setString(5, instructionId)
            ps.setLong(6, expectedVersion)
            ps.executeUpdate() > 0
        }
    }

    fun byId(id: String): InstructionResponse? = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM instruction WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // Yields the first mapped row, or null when no instruction has this id.
            ps.executeQuery().use { rs -> readResponse(rs).firstOrNull() }
        }
    }

    fun byIdempotencyKey(key: String): InstructionResponse? = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM instruction WHERE idempotency_key = ?").use { ps ->
            ps.setString(1, key)
            // Finds the instruction by the key bound at insert, or returns null when no row
            // carries it.
            ps.executeQuery().use { rs -> readResponse(rs).firstOrNull() }
        }
    }

    fun forConversation(conversationId: String): List<InstructionResponse> = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM instruction WHERE conversation_id = ? ORDER BY created_at DESC").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> readResponse(rs) }
        }
    }

    /**
     * Only rows whose state text is one of these names are returned. A row with an unrecognised
     * state is left out here, even though readResponse would map it to QUEUED.
     */
    fun active(): List<InstructionResponse> = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT * FROM instruction WHERE state IN (
                'PROPOSED','QUEUED','UNDERSTANDING','PLANNING','READY','QUEUED_FOR_EXECUTION',
                'RUNNING','WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','CONSOLIDATING','PAUSED',
                'BLOCKED','REASSIGNING','STALE','RECOVERING'
            ) ORDER BY updated_at DESC"""
        ).use { ps ->
            ps.executeQuery().use { rs -> readResponse(rs) }
        }
    }

    fun resumable(): List<InstructionResponse> = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM instruction WHERE state IN ('PAUSED','WAITING_FOR_USER')").use { ps ->
            ps.executeQuery().use { rs -> readResponse(rs) }
        }
    }

    fun stageTransitions(instructionId: String): List<InstructionProgressEvent> = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT id, instruction_id, stage, note, occurred_at
                   FROM instruction_stage_transition WHERE instruction_id = ?
                   ORDER BY occurred_at ASC"""
        ).use { ps ->
            ps.setString(1, instructionId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<InstructionProgressEvent>()
                // Events come back oldest first, and an unknown stage name reads as PROPOSED.
                while (rs.next()) {
                    out += InstructionProgressEvent(
                        id = rs.getString("id"),
                        instructionId = rs.getString("instruction_id"),
                        stage = runCatching { InstructionStageDto.valueOf(rs.getString("stage")) }
                            .getOrDefault(InstructionStageDto.PROPOSED),
                        note = rs.getString("note"),
                        occurredAt = Instant.parse(rs.getString("occurred_at")),
                    )
                }
                out
            }
        }
    }

    /**
     * Reads the result set to its end and maps every row; the caller's use block closes it. A NULL
     * priority reads as 0 through getInt.
     */
    private fun readResponse(rs: ResultSet): List<InstructionResponse> {
        val out = mutableListOf<InstructionResponse>()
        while (rs.next()) {
            out += InstructionResponse(
                id = rs.getString("id"),
                conversationId = rs.getString("conversation_id"),
                originatingMessageId = rs.getString("originating_message_id"),
                requestedByUserId = rs.getString("requested_by_user_id"),
                summary = rs.getString("summary"),
                fullReference = rs.getString("full_reference"),
                assignedAgentIds = decodeStringList(rs.getString("assigned_agent_ids")),
                coordinatingParentAgentId = rs.getString("coordinating_parent_agent_id"),
                selectedSkillVersions = json.decodeFromString(
                    ListSerializer(SelectedSkillVersionDto.serializer()),
                    rs.getString("selected_skill_versions")
                ),
                dependencies = decodeDependencyEdges(rs.getString("dependencies")),
                state = runCatching { InstructionStateDto.valueOf(rs.getString("state")) }
                    .getOrDefault(InstructionStateDto.QUEUED),
                stage = runCatching { InstructionStageDto.valueOf(rs.getString("stage")) }
                    .getOrDefault(InstructionStageDto.PROPOSED),
                priority = rs.getInt("priority"),
                createdAt = Instant.parse(rs.getString("created_at")),
                updatedAt = Instant.parse(rs.getString("updated_at")),
                failureDetails = rs.getString("failure_details"),
                evidenceReferences = decodeStringList(rs.getString("evidence_references")),
                version = rs.getLong("version"),
            )
        }
        return out
    }

    /**
     * Malformed JSON yields an empty list instead of an exception, so a damaged column reads back
     * as [].
     */
    private fun decodeStringList(blob: String): List<String> = runCatching {
        json.decodeFromString(ListSerializer(String.serializer()), blob)
    }.getOrDefault(emptyList())

    /**
     * Dependency edges fall back to an empty list on malformed JSON, the same way as
     * decodeStringList.
     */
    private fun decodeDependencyEdges(blob: String): List<DependencyEdgeDto> = runCatching {
        json.decodeFromString(ListSerializer(DependencyEdgeDto.serializer()), blob)
    }.getOrDefault(emptyList())

    /**
     * Produces text in the same form readResponse decodes from selected_skill_versions.
     */
    fun encodeSkillVersions(versions: List<SelectedSkillVersionDto>): String =
        json.encodeToString(ListSerializer(SelectedSkillVersionDto.serializer()), versions)

    /**
     * Binds a typed VARCHAR NULL for a null value, and the plain string otherwise.
     */
    private fun PreparedStatement.setNullableString(idx: Int, value: String?) {
        if (value == null) setNull(idx, java.sql.Types.VARCHAR)
        else setString(idx, value)
    }
}
