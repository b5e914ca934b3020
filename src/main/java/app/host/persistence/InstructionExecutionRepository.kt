/*
 * Persists instruction execution: admission starts an agent run for a queued instruction, and
 * terminal reconciliation settles that instruction once the run ends. `admit` runs in one database
 * transaction. It first answers repeated or conflicting start keys, then checks authorization and
 * the per-tenant start rate, and finally writes the session, the run, the execution row and the
 * instruction state change. `finish` reads that execution row back through `find`. It maps the
 * run's final status onto the instruction and session states. `recover` runs after a Host restart:
 * it fails in-flight tool executions for unfinished instructions, then calls `finish` on each one.
 */
package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunRoleDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.InstructionStageDto
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.SelectedSkillVersionDto
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.ToolOutputDto
import app.shared.contracts.http.WorktreeStatusDto

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Durable atomic admission and terminal reconciliation for instruction execution. */
class InstructionExecutionRepository(
    private val db: Database,
    private val instructions: InstructionRepository,
    private val runs: AgentRunRepository,
    private val sessions: SessionRepository,
    private val agents: AgentDefinitionRepository,
    private val worktrees: WorktreeRepository,
) {
    /**
     * `encodeDefaults` makes every snapshot field appear in the stored text, which matters because
     * `admit` compares encoded snapshots as strings.
     */
    private val json = Json { encodeDefaults = true }

    /** Complete atomic admission result needed to report an existing start idempotently. */
    data class Admission(
        val runId: String,
        val sessionId: String,
        val key: String,
        val snapshot: InstructionExecutionSnapshot,
    )

    /** Return the existing server-bound execution admission for an instruction. */
    fun find(instructionId: String): Admission? = db.withConnection { connection ->
        connection.prepareStatement(
            "SELECT * FROM instruction_execution WHERE instruction_id = ?",
        ).use { statement ->
            statement.setString(1, instructionId)
            statement.executeQuery().use { rows ->
                if (!rows.next()) {
                    // No execution row means the instruction was never admitted, and `finish`
                    // treats that as nothing to do.
                    null
                } else {
                    Admission(
                        rows.getString("run_id"),
                        rows.getString("session_id"),
                        rows.getString("start_key"),
                        json.decodeFromString(rows.getString("snapshot_json")),
                    )
                }
            }
        }
    }

    /** Atomically insert the real run, running session, lifecycle transition, and execution snapshot. */
    fun admit(
        run: AgentRunDto,
        key: String,
        snapshot: InstructionExecutionSnapshot,
    ): AgentRunRepository.ResponseAdmission = db.transaction { connection ->
        if (runs.wasKeyDeleted(key)) {
            // A key recorded as deleted cannot be reused, even for an identical request.
            return@transaction AgentRunRepository.ResponseAdmission.KeyConflict
        }
        val encodedSnapshot = json.encodeToString(snapshot)
        // The row may match by start key or by instruction id; only the first row returned is
        // examined.
        connection.prepareStatement(
            "SELECT instruction_id, run_id, start_key, snapshot_json FROM instruction_execution WHERE start_key = ? OR instruction_id = ?",
        ).use { statement ->
            statement.setString(1, key)
            statement.setString(2, snapshot.instructionId)
            statement.executeQuery().use { rows ->
                if (rows.next()) {
                    val existing = runs.byId(rows.getString("run_id"))
                    // Replay succeeds only when the key matches, the encoded snapshot is identical
                    // text and the run still exists. The same key with a different snapshot, or
                    // another key for this instruction, is a conflict.
                    return@transaction if (
                        rows.getString("start_key") == key &&
                        rows.getString("snapshot_json") == encodedSnapshot &&
                        existing != null
                    ) {
                        AgentRunRepository.ResponseAdmission.Existing(existing)
                    } else {
                        AgentRunRepository.ResponseAdmission.KeyConflict
                    }
                }
            }
        }
        // The key may already belong to a run that has no execution row; reusing it here is
        // refused.
        if (runs.byIdempotencyKey(key) != null) {
            return@transaction AgentRunRepository.ResponseAdmission.KeyConflict
        }
        // A missing instruction, agent profile or worktree yields `NotFound`; every other refusal
        // below is reported as `KeyConflict`.
        val instruction = instructions.byId(snapshot.instructionId)
            ?: return@transaction AgentRunRepository.ResponseAdmission.NotFound
        val agent = agents.profile(run.agentId)
            ?: return@transaction AgentRunRepository.ResponseAdmission.NotFound
        val runtimeWorktree = worktrees.find(snapshot.worktree.id)
            ?: return@transaction AgentRunRepository.ResponseAdmission.NotFound
        val conversations = ConversationRepository(db)
        // Every condition must hold. The instruction version must equal the one the request
        // expected, so any edit since then refuses the start. An agent with limit 2 and 2 active
        // runs is refused, and a limit of 0 refuses all starts.
        val authorized =
            instruction.version == snapshot.request.expectedInstructionVersion &&
                instruction.state == InstructionStateDto.QUEUED &&
                instruction.dependencies.none { !it.resolved } &&
                OrchestrationRepository(db).dependenciesForInstruction(instruction.id)
                    .none { !it.resolved } &&
                instruction.conversationId == run.conversationId &&
                instruction.originatingMessageId == run.triggerMessageId &&
                instruction.assignedAgentIds.contains(run.agentId) &&
                agent.enabled &&
                agent.revision == snapshot.agentRevision &&
                agent.workspaceId == snapshot.workspaceId &&
                conversations.conversationWorkspaceId(run.conversationId) == snapshot.workspaceId &&
                conversations.isMember(run.conversationId, instruction.requestedByUserId) &&
                conversations.isMember(run.conversationId, run.agentId) &&
                runtimeWorktree.status in setOf(WorktreeStatusDto.ACTIVE, WorktreeStatusDto.DIRTY) &&
                runtimeWorktree.canonicalPath == snapshot.worktree.canonicalPath &&
                runtimeWorktree.repositoryId == snapshot.worktree.repositoryId &&
                runtimeWorktree.branch == snapshot.worktree.branch &&
                agent.limits.concurrencyLimit > 0 &&
                runs.activeRunCountForAgent(agent.id) < agent.limits.concurrencyLimit
        if (!authorized) {
            return@transaction AgentRunRepository.ResponseAdmission.KeyConflict
        }

        // Enforce the per-tenant start-rate limit against recorded admissions.
        val oneMinuteAgo = Instant.fromEpochMilliseconds(
            Clock.System.now().toEpochMilliseconds() - 60_000,
        )
        connection.prepareStatement(
            // Compare instants, not text: timestamps may differ in fractional-second precision,
            // so lexicographic comparison can miss admissions inside the window.
            "SELECT COUNT(*) FROM instruction_execution " +
                "WHERE julianday(created_at) >= julianday(?) " +
                "AND json_extract(snapshot_json, '$.tenantId') = ?",
        ).use { statement ->
            statement.setString(1, oneMinuteAgo.toString())
            statement.setString(2, snapshot.tenantId)
            statement.executeQuery().use { rows ->
                check(rows.next())
                // With a limit of 3 and 3 admissions in the last minute, the start is refused;
                // with 2, it proceeds. A limit of zero or below refuses every start.
                if (snapshot.maxStartsPerMinute <= 0 || rows.getLong(1) >= snapshot.maxStartsPerMinute) {
                    return@transaction AgentRunRepository.ResponseAdmission.KeyConflict
                }
            }
        }

        // The session gets a fresh random id; its objective is the instruction's full reference.
        val sessionId = "session-${UUID.randomUUID()}"
        // The session is created before the run and is switched to ACTIVE only after the
        // instruction update succeeds.
        sessions.insert(
            id = sessionId,
            conversationId = run.conversationId,
            instructionId = instruction.id,
            ownerAgentId = run.agentId,
            repositoryId = runtimeWorktree.repositoryId,
            branch = runtimeWorktree.branch,
            worktreeId = runtimeWorktree.id,
            objective = instruction.fullReference,
        )
        // Storing the run with its key is what lets a later `byIdempotencyKey` lookup detect reuse
        // of that key.
        runs.insert(run, key)
        runs.updateOrchestration(
            runId = run.id,
            instructionId = instruction.id,
            parentRunId = null,
            role = AgentRunRoleDto.PRIMARY,
            progressSummary = "Read-only workspace inspection",
        )
        // The execution row's `created_at` text is what the rate-limit query counts against later
        // admissions.
        connection.prepareStatement(
            """
            INSERT INTO instruction_execution
                   (instruction_id, run_id, session_id, start_key, snapshot_json, created_at)
                   VALUES (?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, instruction.id)
            statement.setString(2, run.id)
            statement.setString(3, sessionId)
            statement.setString(4, key)
            statement.setString(5, encodedSnapshot)
            statement.setString(6, Clock.System.now().toString())
            statement.executeUpdate()
        }
        // The update is conditioned on the version read above; if another writer changed the
        // instruction, `check` throws out of the transaction block.
        check(instructions.updateState(instruction.id, instruction.version, InstructionStateDto.RUNNING, InstructionStageDto.EXECUTING)) {
            "instruction changed during atomic admission"
        }
        // The chosen skill versions are written straight onto the instruction row as a JSON list.
        connection.prepareStatement("UPDATE instruction SET selected_skill_versions = ? WHERE id = ?").use { statement ->
            statement.setString(1, json.encodeToString(ListSerializer(SelectedSkillVersionDto.serializer()), snapshot.selectedSkillVersions))
            statement.setString(2, instruction.id)
            statement.executeUpdate()
        }
        sessions.updateStatus(sessionId, SessionStatusDto.ACTIVE)
        instructions.recordStageTransition(
            instruction.id,
            InstructionStageDto.EXECUTING,
            "Admitted real read-only Agent run ${run.id}",
        )
        AgentRunRepository.ResponseAdmission.Inserted
    }

    /** Reconcile an already-terminal run or durably record confirmed/unknown Host exit. */
    fun finish(instructionId: String, cancellationConfirmed: Boolean = false) = db.transaction { connection ->
        val admission = find(instructionId) ?: return@transaction
        var run = checkNotNull(runs.byId(admission.runId)) { "instruction run is unavailable" }
        // Runs that already ended keep their own status and failure reason; only live runs are
        // forced to end.
        if (run.status !in TERMINAL) {
            runs.updateStatus(
                run.id,
                if (cancellationConfirmed) AgentRunStatusDto.CANCELLED else AgentRunStatusDto.INTERRUPTED,
                run.progress,
                Clock.System.now(),
                if (cancellationConfirmed) "cancelled by user" else "Host execution was interrupted",
            )
            // The run is re-read so that the mapping below sees the stored status and failure
            // reason.
            run = checkNotNull(runs.byId(run.id))
        }
        val current = checkNotNull(instructions.byId(instructionId))
        // A run that was INTERRUPTED makes the instruction STALE. FAILED, and any status not
        // listed, makes it FAILED.
        val state = when (run.status) {
            AgentRunStatusDto.COMPLETED -> InstructionStateDto.COMPLETED
            AgentRunStatusDto.CANCELLED -> InstructionStateDto.CANCELLED
            AgentRunStatusDto.INTERRUPTED -> InstructionStateDto.STALE
            else -> InstructionStateDto.FAILED
        }
        // Only completion moves the stage to DONE; other outcomes keep the stage the instruction
        // was in.
        val stage = if (state == InstructionStateDto.COMPLETED) {
            InstructionStageDto.DONE
        } else {
            current.stage
        }
        // If the state already matches, nothing is written, so calling `finish` twice records one
        // transition.
        if (
            current.state != state &&
            instructions.updateState(
                instructionId,
                current.version,
                state,
                stage,
                run.failureReason,
            )
        ) {
            instructions.recordStageTransition(
                instructionId,
                stage,
                "Agent run ${run.id}: ${run.status}",
            )
        } else {
            // Reaching this branch with a different state means the versioned update lost a race,
            // and that aborts reconciliation.
            check(current.state == state) { "instruction changed during terminal reconciliation" }
        }
        // The session status follows the instruction state, so a STALE instruction leaves an
        // INTERRUPTED session.
        val sessionStatus = when (state) {
            InstructionStateDto.COMPLETED -> SessionStatusDto.COMPLETED
            InstructionStateDto.CANCELLED -> SessionStatusDto.CANCELLED
            InstructionStateDto.STALE -> SessionStatusDto.INTERRUPTED
            else -> SessionStatusDto.FAILED
        }
        sessions.updateStatus(admission.sessionId, sessionStatus)
    }

    /** Deterministically record durable non-terminal executions after Host process loss. */
    fun recover() {
        // This selects instructions with an execution row whose state is not one of the four
        // terminal states.
        val unfinished = db.withConnection { connection ->
            connection.prepareStatement(
                """
                SELECT e.instruction_id FROM instruction_execution e
                   JOIN instruction i ON i.id = e.instruction_id
                   WHERE i.state NOT IN ('COMPLETED', 'CANCELLED', 'FAILED', 'STALE')
                """.trimIndent(),
            ).use { statement ->
                statement.executeQuery().use { rows ->
                    buildList { while (rows.next()) add(rows.getString(1)) }
                }
            }
        }
        // Each instruction is handled separately. The tool update runs on its own connection
        // before `finish` opens a transaction, so a failure in one instruction does not undo
        // earlier ones.
        unfinished.forEach { instructionId ->
            val admission = checkNotNull(find(instructionId))
            db.withConnection { connection ->
                connection.prepareStatement(
                    """
                    UPDATE tool_execution SET state = 'FAILED', completed_at = ?,
                       output_json = ?, error_category = 'HOST_INTERRUPTED',
                       error_message = 'Host restarted before command completion was confirmed'
                       WHERE agent_run_id = ?
                       AND state IN ('REQUESTED', 'VALIDATING', 'QUEUED', 'RUNNING')
                    """.trimIndent(),
                ).use { statement ->
                    statement.setString(1, Clock.System.now().toString())
                    // The tool's output JSON carries the same restart message as the error column.
                    statement.setString(
                        2,
                        json.encodeToString(
                            ToolOutputDto(
                                errorMessage = "Host restarted before command completion was confirmed",
                            ),
                        ),
                    )
                    statement.setString(3, admission.runId)
                    statement.executeUpdate()
                }
            }
            // Without confirmed cancellation, a run that is still live becomes INTERRUPTED, which
            // marks the instruction STALE and the session INTERRUPTED.
            finish(instructionId)
        }
    }

    private companion object {
        /**
         * These four run statuses count as ended; `finish` leaves runs with them unchanged.
         */
        val TERMINAL = setOf(
            AgentRunStatusDto.COMPLETED,
            AgentRunStatusDto.FAILED,
            AgentRunStatusDto.CANCELLED,
            AgentRunStatusDto.INTERRUPTED,
        )
    }
}
