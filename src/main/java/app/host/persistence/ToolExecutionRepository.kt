/*
 * Keeps two tables through JDBC: a catalog of tool definitions and a ledger of tool executions. A
 * caller seeds the catalog, then for each run calls insert to add a ledger row, and later calls
 * updateState and persistOutput, which only update by id. Those two calls therefore do nothing
 * unless insert has already run for that id. Reads come from listForSession and findById, which
 * turn each result row into a ToolExecutionDto.
 */
package app.host.persistence

import app.shared.contracts.http.PermissionDecisionDto
import app.shared.contracts.http.ToolDefinitionDto
import app.shared.contracts.http.ToolExecutionDto
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolInputDto
import app.shared.contracts.http.ToolOutputDto

import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer

/**
 * Repository over the tool catalog + ledger. Every method opens a fresh
 * [Database.withConnection] scope.
 */
class ToolExecutionRepository(private val db: Database) {

    /** Idempotent: inserts each tool definition only if no row with its id
     *  exists yet. Uses INSERT-IF-NOT-EXISTS keyed by tool id. */
    fun seedDefinitions(definitions: List<ToolDefinitionDto>) = db.withConnection { c ->
        for (t in definitions) {
            // Each definition gets its own statement. Its id is bound twice: once as the new row's
            // value and once in the NOT EXISTS guard, so a second run with the same list inserts
            // nothing.
            c.prepareStatement(
                """
                INSERT INTO tool_definition(
                    id, name, category, description, requires_approval, destructive,
                    redaction_policy, enabled
                )
                SELECT ?,?,?,?,?,?,?,?
                WHERE NOT EXISTS (SELECT 1 FROM tool_definition WHERE id = ?)
            """.trimIndent()
            ).use { ps ->
                ps.setString(1, t.id); ps.setString(2, t.name)
                ps.setString(3, t.category.name); ps.setString(4, t.description)
                // Booleans are stored as the integers 1 and 0, and enums (category,
                // redactionPolicy) are stored by constant name.
                ps.setInt(5, if (t.requiresApproval) 1 else 0)
                ps.setInt(6, if (t.destructive) 1 else 0)
                ps.setString(7, t.redactionPolicy.name)
                ps.setInt(8, if (t.enabled) 1 else 0)
                // This parameter feeds the guard subquery and must equal parameter 1, or the
                // existence check would test a different id.
                ps.setString(9, t.id)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Adds a ledger row using an id the caller supplies. The output, approval, error, completion
     * and duration columns stay unset here.
     */
    fun insert(
        id: String,
        toolId: String,
        toolName: String,
        agentRunId: String?,
        sessionId: String?,
        worktreeId: String?,
        inputs: List<ToolInputDto>,
        permission: PermissionDecisionDto,
    ): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """
            INSERT INTO tool_execution(
                id, tool_id, tool_name, agent_run_id, session_id, worktree_id, inputs_json,
                permission, state, started_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?)
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, toolId); ps.setString(3, toolName)
            // The nullable run, session and worktree ids are bound as given.
            ps.setString(4, agentRunId); ps.setString(5, sessionId); ps.setString(6, worktreeId)
            // The inputs are stored as a JSON array using the gitSessionJson instance, so an empty
            // list becomes "[]".
            ps.setString(7, gitSessionJson.encodeToString(ListSerializer(ToolInputDto.serializer()), inputs))
            ps.setString(8, permission.name)
            // Every new row starts as REQUESTED, whatever the permission decision was. That
            // decision is stored on its own, by name, in parameter 8.
            ps.setString(9, "REQUESTED")
            // The start time is the ISO-8601 text of Instant.toString. listForSession sorts on
            // this text.
            ps.setString(10, now)
            ps.executeUpdate()
        }
    }

    /**
     * Transition the execution's lifecycle state. completed_at is stamped
     * for COMPLETED and FAILED and cleared for every other state.
     */
    fun updateState(id: String, state: ToolExecutionStateDto): Unit = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE tool_execution SET state = ?, completed_at = ? WHERE id = ?"
        ).use { ps ->
            ps.setString(1, state.name)
            // For example, moving a COMPLETED row back to RUNNING sets completed_at to null.
            // duration_ms is never written by this method.
            ps.setString(2, if (state == ToolExecutionStateDto.COMPLETED ||
                                 state == ToolExecutionStateDto.FAILED) Clock.System.now().toString()
                             else null)
            ps.setString(3, id)
            // An unknown id updates zero rows, and nothing reports it.
            ps.executeUpdate()
        }
    }

    /**
     * Returns rows newest first by the started_at text, or an empty list when the session has
     * none.
     */
    fun listForSession(sessionId: String): List<ToolExecutionDto> = db.withConnection { c ->
        c.prepareStatement(
            """
            SELECT id, tool_id, tool_name, agent_run_id, session_id, worktree_id, inputs_json,
               output_json, permission, state, approved_by, error_category, error_message,
               started_at, completed_at, duration_ms FROM tool_execution
               WHERE session_id = ? ORDER BY started_at DESC
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, sessionId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<ToolExecutionDto>()
                while (rs.next()) out.add(rs.toToolExecutionDto())
                out
            }
        }
    }

    fun findById(id: String): ToolExecutionDto? = db.withConnection { c ->
        c.prepareStatement(
            """
            SELECT id, tool_id, tool_name, agent_run_id, session_id, worktree_id, inputs_json,
               output_json, permission, state, approved_by, error_category, error_message,
               started_at, completed_at, duration_ms FROM tool_execution
               WHERE id = ?
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, id)
            // Reads only the first matching row and returns null when no row matches.
            ps.executeQuery().use { rs -> if (rs.next()) rs.toToolExecutionDto() else null }
        }
    }

    /**
     * Overwrites output_json on every call, so the last write wins. The state is not changed here,
     * so a separate updateState call is needed.
     */
    fun persistOutput(id: String, output: ToolOutputDto): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE tool_execution SET output_json = ? WHERE id = ?").use { ps ->
            ps.setString(1, gitSessionJson.encodeToString(ToolOutputDto.serializer(), output))
            ps.setString(2, id)
            // An unknown id affects zero rows, and nothing reports it.
            ps.executeUpdate()
        }
    }

}
