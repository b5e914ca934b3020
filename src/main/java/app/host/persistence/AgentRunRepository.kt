/*
 * Stores and queries agent run records in the agent_run table through JDBC, opening a connection
 * from the shared Database for each call. New response runs enter through
 * admitConversationResponse. It rejects tombstoned start keys, replays or rejects a reused
 * idempotency key, and checks that the conversation, the message and the agent membership line up
 * before it calls insert. Later calls rewrite the same row by id: status, streamed partial text,
 * orchestration links and heartbeat. The read queries turn rows into AgentRunDto through readDto
 * and group statuses into active, interruptible and terminal sets.
 */
package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunRoleDto
import app.shared.contracts.http.AgentRunStatusDto
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.datetime.Instant

class AgentRunRepository(
    private val db: Database,
) {
    /**
     * The four outcomes of admitConversationResponse. Existing returns the run that already uses
     * the key. NotFound means the eligibility join matched nothing. KeyConflict covers both a
     * tombstoned key and a key reused for a different conversation, trigger or agent.
     */
    sealed interface ResponseAdmission {
        data object Inserted : ResponseAdmission
        data class Existing(val run: AgentRunDto) : ResponseAdmission
        data object NotFound : ResponseAdmission
        data object KeyConflict : ResponseAdmission
    }

    /**
     * The streamed text and sequence number last written by appendPartial, as read back by
     * partial.
     */
    data class PartialState(val partialBody: String, val chunkSeq: Int)

    /**
     * Tombstones are only consulted on the SQLite dialect. On any other dialect this returns
     * false, so a deleted key never blocks admission there.
     */
    fun wasKeyDeleted(key: String): Boolean {
        if (db.hostDialect != Dialect.SQLITE) return false
        return db.withConnection { conn ->
            conn.prepareStatement(
                "SELECT 1 FROM conversation_run_key_tombstone WHERE runtime_kind = 'AGENT' AND start_key = ?",
            ).use { st ->
                st.setString(1, key)
                st.executeQuery().use { rs -> rs.next() }
            }
        }
    }

    /**
     * Admits a response run only if its trigger message belongs to the conversation
     * and the responder is an agent member of that conversation.
     */
    fun admitConversationResponse(dto: AgentRunDto, key: String): ResponseAdmission = db.transaction { conn ->
        if (wasKeyDeleted(key)) return@transaction ResponseAdmission.KeyConflict
        // A key that was used before is resolved from the stored run alone, without running the
        // eligibility query.
        val existing = byIdempotencyKey(key)
        if (existing != null) {
            // A replay counts only if all three ids match. For example, the same key with the same
            // conversation and trigger but another agentId gives KeyConflict, not Existing.
            return@transaction if (
                existing.conversationId == dto.conversationId &&
                existing.triggerMessageId == dto.triggerMessageId &&
                existing.agentId == dto.agentId
            ) {
                ResponseAdmission.Existing(existing)
            } else {
                ResponseAdmission.KeyConflict
            }
        }

        // The joins return a row only when the message belongs to this conversation and the
        // conversation has a member of kind AGENT whose ref_id is the responder.
        val eligible = conn.prepareStatement(
            "SELECT 1 FROM conversation c " +
                "JOIN message m ON m.conversation_id = c.id " +
                "JOIN conversation_member member ON member.conversation_id = c.id " +
                "WHERE c.id = ? AND m.id = ? AND member.kind = 'AGENT' AND member.ref_id = ?",
        ).use { st ->
            st.setString(1, dto.conversationId)
            st.setString(2, dto.triggerMessageId)
            st.setString(3, dto.agentId)
            st.executeQuery().use { rs -> rs.next() }
        }
        // NotFound covers a missing conversation, a message from another conversation, and a
        // responder that is not an agent member.
        if (!eligible) return@transaction ResponseAdmission.NotFound

        // The row count from insert is not checked; reaching this line is treated as success.
        insert(dto, key)
        ResponseAdmission.Inserted
    }

    /**
     * Binds all 17 columns in the order of the column list and returns the updated row count.
     * chunk_seq always starts at 0. The orchestration and heartbeat columns are not written here.
     */
    fun insert(dto: AgentRunDto, startIdempotencyKey: String, partialBody: String = ""): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO agent_run(id, conversation_id, agent_id, agent_name, model_id, model_name,
                is_local, status, trigger_message_id, response_message_id, progress, started_at,
                completed_at, failure_reason, start_idempotency_key, partial_body, chunk_seq)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, dto.id)
            ps.setString(2, dto.conversationId)
            ps.setString(3, dto.agentId)
            ps.setString(4, dto.agentName)
            ps.setString(5, dto.modelId)
            ps.setString(6, dto.modelName)
            // Stored as 1 or 0; readDto maps only 1 back to true.
            ps.setInt(7, if (dto.isLocal) 1 else 0)
            ps.setString(8, dto.status.name)
            ps.setString(9, dto.triggerMessageId)
            ps.setNullableString(10, dto.responseMessageId)
            ps.setDouble(11, dto.progress)
            // Instants are stored as their toString text, and readDto parses them back with
            // Instant.parse.
            ps.setString(12, dto.startedAt.toString())
            ps.setNullableString(13, dto.completedAt?.toString())
            ps.setNullableString(14, dto.failureReason)
            ps.setString(15, startIdempotencyKey)
            ps.setString(16, partialBody)
            ps.setInt(17, 0)
            ps.executeUpdate()
        }
    }

    /**
     * completed_at and failure_reason are overwritten on every call. Because both default to null,
     * a plain status change clears any earlier values.
     */
    fun updateStatus(
        runId: String,
        status: AgentRunStatusDto,
        progress: Double,
        completedAt: Instant? = null,
        failureReason: String? = null,
    ): Int = db.withConnection { conn ->
        conn.prepareStatement(
            "UPDATE agent_run SET status = ?, progress = ?, completed_at = ?, failure_reason = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, status.name)
            ps.setDouble(2, progress)
            ps.setNullableString(3, completedAt?.toString())
            ps.setNullableString(4, failureReason)
            ps.setString(5, runId)
            ps.executeUpdate()
        }
    }

    /**
     * Returns the updated row count, which is 0 when no run has this id.
     */
    fun updateResponseMessage(runId: String, responseMessageId: String): Int = db.withConnection { conn ->
        conn.prepareStatement("UPDATE agent_run SET response_message_id = ? WHERE id = ?").use { ps ->
            ps.setString(1, responseMessageId)
            ps.setString(2, runId)
            ps.executeUpdate()
        }
    }

    /**
     * Replaces partial_body outright rather than appending to it, so the caller passes the whole
     * text so far along with its sequence number.
     */
    fun appendPartial(runId: String, partialBody: String, chunkSeq: Int, status: AgentRunStatusDto): Int = db.withConnection { conn ->
        conn.prepareStatement(
            "UPDATE agent_run SET partial_body = ?, chunk_seq = ?, status = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, partialBody)
            ps.setInt(2, chunkSeq)
            ps.setString(3, status.name)
            ps.setString(4, runId)
            ps.executeUpdate()
        }
    }

    /**
     * Delegates to byIdTx on a fresh connection from withConnection.
     */
    fun byId(runId: String): AgentRunDto? = db.withConnection { conn -> byIdTx(conn, runId) }

    fun byIdempotencyKey(key: String): AgentRunDto? = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM agent_run WHERE start_idempotency_key = ?").use { ps ->
            ps.setString(1, key)
            // Rows are read in full; if several rows share the key, only the first one returned is
            // used.
            val rows = ps.executeQuery().use { rs -> rs.readDto() }
            rows.firstOrNull()
        }
    }

    /**
     * Like wasKeyDeleted, this always returns false outside SQLite.
     */
    fun isInstructionExecution(runId: String): Boolean {
        if (db.hostDialect != Dialect.SQLITE) return false
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT 1 FROM instruction_execution WHERE run_id = ?").use { st ->
                st.setString(1, runId)
                st.executeQuery().use { rs -> rs.next() }
            }
        }
    }

    /**
     * Covers the same statuses as the active queries except QUEUED, so queued runs are not
     * returned.
     */
    fun findInterruptible(): List<AgentRunDto> = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT * FROM agent_run WHERE status IN (
                'STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            )""",
        ).use { ps -> ps.executeQuery().use { rs -> rs.readDto() } }
    }

    /**
     * Returns the latest active run by started_at. The ordering compares the stored text, and
     * LIMIT 1 keeps only that row.
     */
    fun activeForConversation(conversationId: String): AgentRunDto? = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT * FROM agent_run WHERE conversation_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            ) ORDER BY started_at DESC LIMIT 1""",
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> rs.readDto().firstOrNull() }
        }
    }

    /**
     * Returns runs of every status for the message, oldest first.
     */
    fun forTrigger(triggerMessageId: String): List<AgentRunDto> = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM agent_run WHERE trigger_message_id = ? ORDER BY started_at ASC")
            .use { ps ->
                ps.setString(1, triggerMessageId)
                ps.executeQuery().use { rs -> rs.readDto() }
            }
    }

    /**
     * The same active status set and newest-first pick as activeForConversation, keyed by agent.
     */
    fun activeForAgent(agentId: String): AgentRunDto? = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT * FROM agent_run WHERE agent_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            ) ORDER BY started_at DESC LIMIT 1""",
        ).use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs -> rs.readDto().firstOrNull() }
        }
    }

    /**
     * COUNT(*) yields one row; check throws IllegalStateException if none comes back.
     */
    fun activeCountForAgent(agentId: String): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT COUNT(*) FROM agent_run WHERE agent_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            )""",
        ).use { st ->
            st.setString(1, agentId)
            st.executeQuery().use { rs ->
                check(rs.next())
                rs.getInt(1)
            }
        }
    }

    /**
     * All four fields are overwritten together, and a null argument stores SQL NULL. readDto
     * treats a NULL or unknown role as PRIMARY.
     */
    fun updateOrchestration(
        runId: String,
        instructionId: String?,
        parentRunId: String?,
        role: AgentRunRoleDto,
        progressSummary: String?,
    ): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """UPDATE agent_run SET instruction_id = ?, parent_run_id = ?, role = ?, progress_summary = ?
               WHERE id = ?""",
        ).use { ps ->
            ps.setNullableString(1, instructionId)
            ps.setNullableString(2, parentRunId)
            ps.setString(3, role.name)
            ps.setNullableString(4, progressSummary)
            ps.setString(5, runId)
            ps.executeUpdate()
        }
    }

    /**
     * The heartbeat time is stored as Instant text, and the summary can be cleared by passing
     * null.
     */
    fun updateHeartbeat(runId: String, at: Instant, progressSummary: String?): Int = db.withConnection { conn ->
        conn.prepareStatement(
            "UPDATE agent_run SET last_heartbeat_at = ?, progress_summary = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, at.toString())
            ps.setNullableString(2, progressSummary)
            ps.setString(3, runId)
            ps.executeUpdate()
        }
    }

    /**
     * Counts the same statuses as activeCountForAgent but returns 0 instead of throwing when no
     * row is returned.
     */
    fun activeRunCountForAgent(agentId: String): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT COUNT(*) FROM agent_run WHERE agent_id = ? AND status IN (
                'QUEUED','STARTING','STREAMING','STOPPING','RUNNING','UNDERSTANDING','PLANNING',
                'WAITING_FOR_DEPENDENCY','WAITING_FOR_USER','PAUSING'
            )""",
        ).use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    fun countByStatus(statuses: Set<String>): Int = db.withConnection { conn ->
        if (statuses.isEmpty()) return@withConnection 0
        // One placeholder per status. For example, {"FAILED","TIMEOUT"} gives "?,?", bound at
        // indexes 1 and 2.
        val placeholders = statuses.joinToString(",") { "?" }
        conn.prepareStatement("SELECT COUNT(*) FROM agent_run WHERE status IN ($placeholders)").use { ps ->
            statuses.forEachIndexed { i, s -> ps.setString(i + 1, s) }
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Counts every child whose status is not one of the five terminal values, so QUEUED and
     * BLOCKED children are included.
     */
    fun countChildrenOf(parentRunId: String): Int = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT COUNT(*) FROM agent_run WHERE parent_run_id = ? AND status NOT IN (
                'COMPLETED','FAILED','CANCELLED','TIMEOUT','ARCHIVED'
            )""",
        ).use { ps ->
            ps.setString(1, parentRunId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Returns null when no run has this id.
     */
    fun partial(runId: String): PartialState? = db.withConnection { conn ->
        conn.prepareStatement("SELECT partial_body, chunk_seq FROM agent_run WHERE id = ?").use { ps ->
            ps.setString(1, runId)
            ps.executeQuery().use { rs ->
                if (rs.next()) PartialState(rs.getString("partial_body"), rs.getInt("chunk_seq")) else null
            }
        }
    }

    /**
     * Takes the caller's connection instead of opening one, so it can run on a connection already
     * in use.
     */
    private fun byIdTx(conn: Connection, runId: String): AgentRunDto? =
        conn.prepareStatement("SELECT * FROM agent_run WHERE id = ?").use { ps ->
            ps.setString(1, runId)
            ps.executeQuery().use { rs -> rs.readDto().firstOrNull() }
        }

    /**
     * Drains the cursor from its current position. An unknown status name makes valueOf throw,
     * while role falls back to PRIMARY. blocked is derived from the raw status text being BLOCKED,
     * and the trailing emptyList() is passed positionally.
     */
    private fun ResultSet.readDto(): List<AgentRunDto> {
        val out = mutableListOf<AgentRunDto>()
        while (next()) {
            out.add(
                AgentRunDto(
                    id = getString("id"),
                    conversationId = getString("conversation_id"),
                    agentId = getString("agent_id"),
                    agentName = getString("agent_name"),
                    modelId = getString("model_id"),
                    modelName = getString("model_name"),
                    isLocal = getInt("is_local") == 1,
                    status = AgentRunStatusDto.valueOf(getString("status")),
                    triggerMessageId = getString("trigger_message_id"),
                    responseMessageId = getString("response_message_id"),
                    progress = getDouble("progress"),
                    startedAt = Instant.parse(getString("started_at")),
                    completedAt = getString("completed_at")?.let { Instant.parse(it) },
                    failureReason = getString("failure_reason"),
                    instructionId = getColumnOrNull("instruction_id"),
                    parentRunId = getColumnOrNull("parent_run_id"),
                    role = getColumnOrNull("role")
                        ?.let { runCatching { AgentRunRoleDto.valueOf(it) }.getOrNull() }
                        ?: AgentRunRoleDto.PRIMARY,
                    lastHeartbeatAt = getColumnOrNull("last_heartbeat_at")?.let { Instant.parse(it) },
                    progressSummary = getColumnOrNull("progress_summary"),
                    blocked = getString("status") == "BLOCKED",
                    emptyList(),
                ),
            )
        }
        return out
    }

    private fun PreparedStatement.setNullableString(index: Int, value: String?) {
        // Binds SQL NULL typed as VARCHAR so nullable text columns can be cleared.
        if (value == null) setNull(index, java.sql.Types.VARCHAR) else setString(index, value)
    }

    /**
     * A failing getString, such as for a column the row lacks, gives null just like a NULL value,
     * so the optional orchestration columns can be missing.
     */
    private fun ResultSet.getColumnOrNull(column: String): String? = runCatching { getString(column) }.getOrNull()
}
