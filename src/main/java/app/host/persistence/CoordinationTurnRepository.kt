/*
 * Stores the ordered agent plan of a multi-agent turn in the coordination_turn_participant table
 * and rebuilds the turn's live view from it. recordPlan writes one row per agent, using its list
 * position as participant_order, and planFor and idempotencyKeyFor read those rows back by trigger
 * message id. deriveTurn joins the plan with the caller's agent runs by agent id and walks the
 * plan in order to give each participant a status and to pick the active index. It then hands the
 * participant list to deriveState, which sets the turn-level state. deriveTurn returns null until
 * a plan has been recorded for the trigger.
 */
package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.CoordinationParticipantDto
import app.shared.contracts.http.CoordinationParticipantStatusDto
import app.shared.contracts.http.CoordinationTurnDto
import app.shared.contracts.http.CoordinationTurnStateDto
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import kotlinx.datetime.Clock

/**
 * Persists each multi-agent turn's plan (the ordered list of participating
 * agents).
 *
 * Per-participant state is **not** stored here — the participant's status
 * is derived at read-time from the corresponding `AgentRunDto` rows.
 *
 * One row per (trigger_message_id, agent_id) with a per-turn idempotency
 * key.
 */
class CoordinationTurnRepository(private val db: Database) {

    /**
     * One persisted plan row as read by planFor; order is the zero-based position the agent had in
     * the list passed to recordPlan.
     */
    data class PlanRow(
        val conversationId: String,
        val triggerMessageId: String,
        val agentId: String,
        val agentName: String,
        val agentAvatarColor: String?,
        val order: Int,
        val idempotencyKey: String,
    )

    /**
     * One agent entry in a turn plan, carrying the agent metadata that is
     * stored alongside the plan.
     */
    data class AgentPlanEntry(
        val agentId: String,
        val agentName: String,
        val agentAvatarColor: String?
    )

    /**
     * Persist the ordered list of participating agents for a turn.
     * Idempotent under (triggerMessageId, agentId): repeated calls don't
     * duplicate plan rows.
     */
    fun recordPlan(
        conversationId: String,
        triggerMessageId: String,
        orderedAgents: List<AgentPlanEntry>,
        idempotencyKey: String,
    ) {
        /**
         * The timestamp is taken once, so every row written in one call has the same created_at.
         */
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            // Each row gets the id ctp-<trigger>-<agent>, and INSERT OR IGNORE skips without error
            // any row that conflicts with a table constraint. On a repeat call, a row already
            // stored keeps its earlier name, order and key.
            c.prepareStatement(
                """
                INSERT OR IGNORE INTO coordination_turn_participant(
                    id, conversation_id, trigger_message_id, agent_id, agent_name,
                    agent_avatar_color, participant_order, idempotency_key, created_at
                ) VALUES(?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                orderedAgents.forEachIndexed { idx, a ->
                    ps.setString(1, "ctp-${triggerMessageId}-${a.agentId}")
                    ps.setString(2, conversationId)
                    ps.setString(3, triggerMessageId)
                    ps.setString(4, a.agentId)
                    ps.setString(5, a.agentName)
                    ps.setNullableString(6, a.agentAvatarColor)
                    // The list index becomes participant_order, so the first agent is 0; planFor
                    // sorts by it and deriveTurn reports it as each participant's order.
                    ps.setInt(7, idx)
                    ps.setString(8, idempotencyKey)
                    ps.setString(9, now)
                    // Each agent is inserted by its own executeUpdate on the same statement, with
                    // the parameters just set above.
                    ps.executeUpdate()
                }
            }
        }
    }

    /** Returns the idempotency key recorded for a turn, if any plan rows
     *  exist for that trigger. */
    fun idempotencyKeyFor(triggerMessageId: String): String? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT idempotency_key FROM coordination_turn_participant WHERE trigger_message_id = ? LIMIT 1",
        ).use { ps ->
            ps.setString(1, triggerMessageId)
            // With LIMIT 1 and no ORDER BY, the key comes from whichever row the query returns
            // first; rows written by one recordPlan call all share the same key.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("idempotency_key") else null }
        }
    }

    /** Returns the recorded plan ordered by participant_order, or null if none exists. */
    fun planFor(triggerMessageId: String): List<PlanRow>? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM coordination_turn_participant WHERE trigger_message_id = ?
               ORDER BY participant_order ASC""",
        ).use { ps ->
            ps.setString(1, triggerMessageId)
            // takeIf turns an empty result into null, so callers get null rather than an empty
            // list when no plan was recorded.
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        PlanRow(
                            conversationId = rs.getString("conversation_id"),
                            triggerMessageId = rs.getString("trigger_message_id"),
                            agentId = rs.getString("agent_id"),
                            agentName = rs.getString("agent_name"),
                            agentAvatarColor = getColumnOrNull(rs, "agent_avatar_color"),
                            order = rs.getInt("participant_order"),
                            idempotencyKey = rs.getString("idempotency_key"),
                        ),
                    )
                }.takeIf { it.isNotEmpty() }
            }
        }
    }

    /**
     * Derive the current [CoordinationTurnDto] from the persisted plan plus
     * [runsForTrigger]. Each participant's status is derived from its agent's
     * run. Returns null if no plan is recorded for the trigger.
     */
    fun deriveTurn(
        triggerMessageId: String,
        runsForTrigger: List<AgentRunDto>,
    ): CoordinationTurnDto? {
        val plan = planFor(triggerMessageId) ?: return null
        // associateBy keeps the last run for each agent id, so if the list holds several runs for
        // one agent, the later one decides its status.
        val runByAgent = runsForTrigger.associateBy { it.agentId }
        // This is set once a participant is FAILED, CANCELLED or INTERRUPTED. Later participants
        // in plan order that have no run, or a BLOCKED run, then show as SKIPPED instead of
        // WAITING.
        var seenTerminalHalt = false
        // This stays -1 until the first participant whose run status is outside TERMINAL is
        // reached; that participant's order becomes the active index.
        var activeIndex = -1
        val participants = plan.map { row ->
            val run = runByAgent[row.agentId]
            // COMPLETED, FAILED, CANCELLED and INTERRUPTED are matched before the isTerminal
            // check, so BLOCKED is the only terminal status that reaches it. Any status outside
            // TERMINAL counts as RUNNING.
            val status: CoordinationParticipantStatusDto = when {
                run == null -> if (seenTerminalHalt) CoordinationParticipantStatusDto.SKIPPED
                               else CoordinationParticipantStatusDto.WAITING
                run.status == AgentRunStatusDto.COMPLETED -> CoordinationParticipantStatusDto.COMPLETED
                run.status == AgentRunStatusDto.FAILED    -> { seenTerminalHalt = true; CoordinationParticipantStatusDto.FAILED }
                run.status == AgentRunStatusDto.CANCELLED -> { seenTerminalHalt = true; CoordinationParticipantStatusDto.CANCELLED }
                run.status == AgentRunStatusDto.INTERRUPTED -> { seenTerminalHalt = true; CoordinationParticipantStatusDto.INTERRUPTED }
                isTerminal(run.status) -> if (seenTerminalHalt) CoordinationParticipantStatusDto.SKIPPED
                                          else CoordinationParticipantStatusDto.WAITING // BLOCKED
                else -> {
                    if (activeIndex < 0) activeIndex = row.order
                    CoordinationParticipantStatusDto.RUNNING
                }
            }
            if (status == CoordinationParticipantStatusDto.RUNNING && activeIndex < 0) {
                activeIndex = row.order
            }
            CoordinationParticipantDto(
                row.order,
                row.agentId,
                row.agentName,
                row.agentAvatarColor,
                status,
                run?.id,
                run?.status,
            )
        }
        // Example: plan A, B, C with A COMPLETED, B FAILED and no run for C gives COMPLETED,
        // FAILED, SKIPPED. Nothing is running, so the active index falls back to 0, the last
        // completed participant. If no participant completed either, indexOfLast yields -1.
        if (activeIndex < 0) {
            // No running participant — fall back to the last completed one.
            activeIndex = participants.indexOfLast { it.status == CoordinationParticipantStatusDto.COMPLETED }
        }
        val state = deriveState(participants)
        // The conversation id and idempotency key come from the first plan row; planFor never
        // returns an empty list, so first() always finds a row.
        return CoordinationTurnDto(
            plan.first().conversationId,
            triggerMessageId,
            participants,
            state,
            activeIndex,
            plan.first().idempotencyKey,
        )
    }

    private fun deriveState(
        participants: List<CoordinationParticipantDto>,
    ): CoordinationTurnStateDto {
        val anyRunning = participants.any { it.status == CoordinationParticipantStatusDto.RUNNING }
        val anyWaiting = participants.any { it.status == CoordinationParticipantStatusDto.WAITING }
        val anyFailed = participants.any { it.status == CoordinationParticipantStatusDto.FAILED }
        val anyCancelled = participants.any { it.status == CoordinationParticipantStatusDto.CANCELLED }
        val anyInterrupted = participants.any { it.status == CoordinationParticipantStatusDto.INTERRUPTED }
        val allCompleted = participants.all { it.status == CoordinationParticipantStatusDto.COMPLETED }
        // The order of the checks sets priority. Any RUNNING or WAITING participant keeps the turn
        // RUNNING; otherwise interrupted outranks cancelled, which outranks failed. A SKIPPED
        // participant makes allCompleted false. For A, B, C above, nothing is running or waiting,
        // there is no interrupt or cancel, and B failed while A completed, so the result is
        // PARTIAL_FAILURE.
        return when {
            anyRunning || anyWaiting -> CoordinationTurnStateDto.RUNNING
            allCompleted             -> CoordinationTurnStateDto.COMPLETED
            anyInterrupted           -> CoordinationTurnStateDto.INTERRUPTED
            anyCancelled             -> CoordinationTurnStateDto.CANCELLED
            anyFailed                -> if (participants.any { it.status == CoordinationParticipantStatusDto.COMPLETED })
                                            CoordinationTurnStateDto.PARTIAL_FAILURE
                                        else
                                            CoordinationTurnStateDto.FAILED
            else                     -> CoordinationTurnStateDto.COMPLETED
        }
    }

    private fun isTerminal(s: AgentRunStatusDto): Boolean =
        s in TERMINAL

    private fun PreparedStatement.setNullableString(index: Int, value: String?) {
        // A null avatar color is written as an SQL NULL of type VARCHAR instead of going through
        // setString.
        if (value == null) setNull(index, Types.VARCHAR) else setString(index, value)
    }

    /**
     * Any exception thrown while reading the column, such as the column being absent from the
     * result set, becomes null.
     */
    private fun getColumnOrNull(rs: ResultSet, column: String): String? =
        runCatching { rs.getString(column) }.getOrNull()

    private companion object {
        // These run statuses count as finished.
        val TERMINAL: Set<AgentRunStatusDto> = setOf(
            AgentRunStatusDto.COMPLETED,
            AgentRunStatusDto.FAILED,
            AgentRunStatusDto.CANCELLED,
            AgentRunStatusDto.INTERRUPTED,
            AgentRunStatusDto.BLOCKED,
        )
    }
}
