/*
 * Stores which model is assigned at each level and scope, and makes set and clear replayable by
 * idempotency key. set looks up the key first, validates the model through one of three paths,
 * then in one transaction deletes the scope's old assignment, inserts a new one and records the
 * action. clearApplicationDefault also records an action, without an assignment id. Action rows
 * carry a copy of the assignment details, which replayedAssignment reads back, so a replay can
 * answer after the assignment row is gone. backfillLegacyReplays fills those copies for older
 * action rows.
 */
package app.host.persistence

import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.ModelDefinitionDto
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Model assignments by level (application default, agent levels, conversation). One assignment
 * holds each scope; setting a new one replaces it. Writes are idempotent per key: the key, the
 * request fingerprint and the resulting assignment are kept in model_assignment_action.
 */
class ModelAssignmentRepository(private val db: Database) {

    /**
     * Mirrors a model_assignment row. The agent and conversation ids are null when the row's
     * columns are null.
     */
    data class Assignment(
        val id: String,
        val level: ModelAssignmentLevel,
        val modelId: String,
        val agentDefinitionId: String?,
        val conversationId: String?,
        val createdAt: Instant,
    )

    /**
     * Rows are ordered newest first by created_at then id, and maxRows = 1 fetches only that row.
     * Any older default rows that remain never win.
     */
    fun applicationDefault(): String? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT model_id FROM model_assignment WHERE level = 'APPLICATION_DEFAULT' ORDER BY created_at DESC, id DESC",
        ).use { ps ->
            ps.maxRows = 1
            // Null when no application default row exists.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /** Returns true only when a default was removed; a replayed key returns false. */
    fun clearApplicationDefault(idempotencyKey: String): Boolean = db.transaction { c ->
        if (action(c, idempotencyKey) != null) return@transaction false
        // Every APPLICATION_DEFAULT row is removed, whatever its agent or conversation columns
        // hold.
        val removed = c.prepareStatement("DELETE FROM model_assignment WHERE level = 'APPLICATION_DEFAULT'").use { it.executeUpdate() }
        // The action is recorded even when nothing was removed, so replaying the key returns false
        // either way. It stores no assignment id or model.
        recordAction(c, idempotencyKey, "clear|APPLICATION_DEFAULT", null, ModelAssignmentLevel.APPLICATION_DEFAULT, null, null, null)
        // For example, with one default row stored the first call returns true, and the same call
        // with a new key afterwards returns false.
        removed > 0
    }

    /**
     * Validates the model with [registry] (a non-null answer is the failure to return), else with
     * [lookup], else against the stored model definitions, then replaces the assignment at this
     * scope.
     */
    fun set(
        idempotencyKey: String,
        level: ModelAssignmentLevel,
        modelId: String,
        agentDefinitionId: String?,
        conversationId: String?,
        registry: ((String) -> String?)? = null,
        lookup: ((String) -> ModelDefinitionDto?)? = null,
    ): ModelAssignmentSetResult = db.transaction { c ->
        val fingerprint = listOf("set", level.name, modelId, agentDefinitionId.orEmpty(), conversationId.orEmpty()).joinToString("|")
        // A used key replays only when its stored fingerprint matches; otherwise the result is a
        // conflict. The fingerprint joins fields with "|" and maps null ids to empty, e.g.
        // "set|CONVERSATION|m1||c9", so null and "" ids match. A key first used by
        // clearApplicationDefault stores "clear|APPLICATION_DEFAULT", which never equals a set
        // fingerprint.
        action(c, idempotencyKey)?.let { (storedFingerprint, assignmentId) ->
            if (storedFingerprint != fingerprint) return@transaction ModelAssignmentSetResult.IdempotencyConflict
            // replayedAssignment gives null for an action with no assignment id or no copied
            // model_id, and that case is answered as a conflict.
            val stored = replayedAssignment(c, idempotencyKey, assignmentId)
                ?: return@transaction ModelAssignmentSetResult.IdempotencyConflict
            // The replayed assignment is rebuilt from the action row, not from model_assignment,
            // which may since have changed.
            return@transaction ModelAssignmentSetResult.Ok(stored, replayed = true)
        }
        // Exactly one validation path runs: registry when given, else lookup, else the stored
        // model_definition row.
        val failure = when {
            // The registry answers a reason text; a model with no stored row is unknown rather than unavailable.
            registry != null -> (storedModelFailure(c, modelId) as? ModelAssignmentSetResult.UnknownModel)
                ?: registry(modelId)?.let { ModelAssignmentSetResult.UnavailableModel(modelId, it) }
            // This path never reads model_definition; the lookup answer alone decides.
            lookup != null -> lookup(modelId).let { model ->
                when {
                    // A null answer from lookup means unknown.
                    model == null -> ModelAssignmentSetResult.UnknownModel(modelId)
                    // Either flag being false makes the model unavailable.
                    !model.enabled || !model.available -> ModelAssignmentSetResult.UnavailableModel(modelId, "model is disabled or unavailable: $modelId")
                    else -> null
                }
            }
            else -> storedModelFailure(c, modelId)
        }
        // A failure returns before anything is written. No action row is recorded, so the same key
        // can be retried later.
        if (failure != null) return@transaction failure
        // COALESCE to '' lets a null column match a null argument, so the scope is level plus
        // agent plus conversation. For example, (AGENT, "a1", null) deletes only rows with level
        // AGENT, agent "a1" and no conversation.
        c.prepareStatement(
            "DELETE FROM model_assignment WHERE level = ? AND COALESCE(agent_definition_id, '') = ? AND COALESCE(conversation_id, '') = ?",
        ).use { ps ->
            ps.setString(1, level.name); ps.setString(2, agentDefinitionId.orEmpty()); ps.setString(3, conversationId.orEmpty())
            ps.executeUpdate()
        }
        // The id is "asg-" followed by a random UUID, and createdAt is the clock reading at this
        // point.
        val assignment = Assignment("asg-${UUID.randomUUID()}", level, modelId, agentDefinitionId, conversationId, Clock.System.now())
        // instruction_id is always written as NULL here.
        c.prepareStatement(
            "INSERT INTO model_assignment(id, level, agent_definition_id, conversation_id, instruction_id, model_id, created_at) VALUES(?,?,?,?,NULL,?,?)",
        ).use { ps ->
            ps.setString(1, assignment.id); ps.setString(2, level.name); ps.setString(3, agentDefinitionId)
            // created_at is stored as the Instant's ISO text, which assignmentRow parses back.
            ps.setString(4, conversationId); ps.setString(5, modelId); ps.setString(6, assignment.createdAt.toString())
            ps.executeUpdate()
        }
        // The action copies the assignment's id, level, model and scope, so a later replay does
        // not depend on the assignment row surviving.
        recordAction(c, idempotencyKey, fingerprint, assignment.id, level, modelId, agentDefinitionId, conversationId)
        // Delete, insert and action commit together in the enclosing transaction.
        ModelAssignmentSetResult.Ok(assignment, replayed = false)
    }

    /**
     * Returns every level stored for this agent id, oldest first.
     */
    fun listForAgent(agentId: String): List<Assignment> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM model_assignment WHERE agent_definition_id = ? ORDER BY created_at, id",
        ).use { ps ->
            ps.setString(1, agentId)
            // Columns are read by name in assignmentRow, so SELECT * works whatever the column
            // order.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(assignmentRow(rs)) } }
        }
    }

    /**
     * Copies the assignment details into action rows that only point at an assignment id, so a
     * replay still answers after that assignment row is deleted. Runs on the caller's connection.
     */
    fun backfillLegacyReplays(c: Connection) {
        // Each copied column comes from the assignment whose id the action points at. Only actions
        // with no model_id whose assignment still exists are touched. Actions whose assignment is
        // already gone keep null details, and their replay resolves to a conflict.
        c.prepareStatement(
            "UPDATE model_assignment_action SET " +
                "level = (SELECT a.level FROM model_assignment a WHERE a.id = model_assignment_action.assignment_id), " +
                "model_id = (SELECT a.model_id FROM model_assignment a WHERE a.id = model_assignment_action.assignment_id), " +
                "agent_definition_id = (SELECT a.agent_definition_id FROM model_assignment a WHERE a.id = model_assignment_action.assignment_id), " +
                "conversation_id = (SELECT a.conversation_id FROM model_assignment a WHERE a.id = model_assignment_action.assignment_id), " +
                "assigned_at = (SELECT a.created_at FROM model_assignment a WHERE a.id = model_assignment_action.assignment_id) " +
                "WHERE model_id IS NULL AND assignment_id IN (SELECT id FROM model_assignment)",
        ).use { it.executeUpdate() }
    }

    /**
     * Returns UnknownModel when no row exists, and UnavailableModel unless enabled and available
     * are both 1 and health is ONLINE. Returns null when the model passes.
     */
    private fun storedModelFailure(c: Connection, modelId: String): ModelAssignmentSetResult? =
        c.prepareStatement("SELECT enabled, available, health_status FROM model_definition WHERE id = ?").use { ps ->
            ps.setString(1, modelId)
            ps.executeQuery().use { rs ->
                when {
                    !rs.next() -> ModelAssignmentSetResult.UnknownModel(modelId)
                    // enabled and available are read as integers, so any value other than 1 counts
                    // as off.
                    rs.getInt("enabled") != 1 || rs.getInt("available") != 1 ||
                        rs.getString("health_status") != HealthStatus.ONLINE.name ->
                        ModelAssignmentSetResult.UnavailableModel(modelId, "model is disabled or unavailable: $modelId")
                    else -> null
                }
            }
        }

    /**
     * Returns null for an unused key. The assignment id half is null for clear actions.
     */
    private fun action(c: Connection, idempotencyKey: String): Pair<String, String?>? =
        c.prepareStatement("SELECT fingerprint, assignment_id FROM model_assignment_action WHERE idempotency_key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            // Pair order is fingerprint, then assignment id, which set destructures.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) to rs.getString(2) else null }
        }

    /**
     * Rebuilds the assignment from the action row alone.
     */
    private fun replayedAssignment(c: Connection, idempotencyKey: String, assignmentId: String?): Assignment? {
        // Clear actions store no assignment id, so nothing can be replayed from them.
        if (assignmentId == null) return null
        return c.prepareStatement(
            "SELECT level, model_id, agent_definition_id, conversation_id, assigned_at FROM model_assignment_action WHERE idempotency_key = ?",
        ).use { ps ->
            ps.setString(1, idempotencyKey)
            // A missing row or a null model_id, as in an action not yet backfilled, yields null.
            // createdAt comes from assigned_at, which recordAction sets from its own clock reading
            // and the backfill sets from the assignment's created_at.
            ps.executeQuery().use { rs ->
                if (!rs.next() || rs.getString("model_id") == null) null
                else Assignment(
                    id = assignmentId,
                    level = ModelAssignmentLevel.valueOf(rs.getString("level")),
                    modelId = rs.getString("model_id"),
                    agentDefinitionId = rs.getString("agent_definition_id"),
                    conversationId = rs.getString("conversation_id"),
                    createdAt = Instant.parse(rs.getString("assigned_at")),
                )
            }
        }
    }

    /**
     * Inserts one action row per idempotency key.
     */
    private fun recordAction(
        c: Connection, idempotencyKey: String, fingerprint: String, assignmentId: String?,
        level: ModelAssignmentLevel, modelId: String?, agentDefinitionId: String?, conversationId: String?,
    ) {
        // The same reading fills both assigned_at and created_at.
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "INSERT INTO model_assignment_action(idempotency_key, fingerprint, assignment_id, level, model_id, agent_definition_id, conversation_id, assigned_at, created_at) " +
                "VALUES(?,?,?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, idempotencyKey); ps.setString(2, fingerprint); ps.setString(3, assignmentId)
            // level is stored by enum name, which replayedAssignment parses back with valueOf.
            ps.setString(4, level.name); ps.setString(5, modelId); ps.setString(6, agentDefinitionId)
            // Positions 8 and 9 both take now.
            ps.setString(7, conversationId); ps.setString(8, now); ps.setString(9, now)
            // The insert runs on the caller's connection, inside its transaction.
            ps.executeUpdate()
        }
    }

    /**
     * valueOf and Instant.parse throw on a level name or timestamp that does not parse.
     */
    private fun assignmentRow(rs: ResultSet) = Assignment(
        id = rs.getString("id"),
        level = ModelAssignmentLevel.valueOf(rs.getString("level")),
        modelId = rs.getString("model_id"),
        agentDefinitionId = rs.getString("agent_definition_id"),
        conversationId = rs.getString("conversation_id"),
        createdAt = Instant.parse(rs.getString("created_at")),
    )
}
