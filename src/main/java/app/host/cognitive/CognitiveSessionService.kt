package app.host.cognitive

import app.host.persistence.CognitiveSessionRepository
import app.host.persistence.InstitutionRepository
import app.shared.domain.BeliefFreshness
import app.shared.domain.BeliefRecord
import app.shared.domain.CognitiveSessionRecord
import app.shared.domain.CognitiveSessionStatus
import app.shared.domain.CognitiveSessionTerminationReason
import app.shared.domain.PendingApproval
import app.shared.domain.PendingApprovalStatus
import app.shared.domain.PendingTask
import app.shared.domain.PendingTaskStatus
import app.shared.domain.ProcessedEvent
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The five-step cognitive session lifecycle:
 *
 *   RECONSTRUCT → REASON → ACT → AWAIT APPROVAL → TERMINATE
 *
 * After termination, a new session is started fresh.
 * The next session continues from persisted institutions and beliefs.
 */
class CognitiveSessionService(
    private val sessionRepo: CognitiveSessionRepository,
    private val beliefRepo: InstitutionRepository,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    private fun newId(): String = UUID.randomUUID().toString()

    // ── Step 1: RECONSTRUCT ──────────────────────────────────────────────────

    /**
     * Reconstitutes cognition state from persisted institutions.
     * - Loads beliefs.
     * - Loads open tasks and open approvals for the objective.
     * - Creates a new CognitiveSession with status CREATED and persists it.
     *
     * No in-memory state from the previous session is carried forward.
     */
    fun reconstruct(
        objectiveId: String,
        traceId: String = newId(),
    ): ReconstructedState {
        // One clock reading is shared by createdAt and reconstructedAt so the two always match.
        val now = clock()
        val beliefs = beliefRepo.loadBeliefs()
        val pendingTasks = sessionRepo.loadOpenTasks(objectiveId)
        val pendingApprovals = sessionRepo.loadOpenApprovals(objectiveId)
        // taskIds holds only open tasks at reconstruction; tasks added later through act are not
        // added here.
        val session = CognitiveSessionRecord(
            sessionId = newId(),
            objectiveId = objectiveId,
            status = CognitiveSessionStatus.CREATED,
            beliefIds = beliefs.map { it.beliefId },
            taskIds = pendingTasks.map { it.taskId },
            actionsTaken = emptyList(),
            createdAt = now,
            traceId = traceId,
        )
        // The session is persisted at CREATED before any reasoning, so every reconstruct leaves a
        // stored session even if later steps never run.
        sessionRepo.upsert(session)
        return ReconstructedState(
            session = session,
            beliefs = beliefs,
            pendingTasks = pendingTasks,
            pendingApprovals = pendingApprovals,
            reconstructedAt = now,
        )
    }

    // ── Step 2: REASON ───────────────────────────────────────────────────────

    /**
     * Analyzes reconstructed state for staleness, expiry, and contradictions.
     * Does not act — only classifies.
     */
    fun reason(state: ReconstructedState): ReasoningOutcome {
        val now = clock()
        // UNKNOWN freshness counts as stale, so beliefs of unknown age are treated the same as
        // known stale ones.
        val staleBeliefIds = state.beliefs
            .filter { it.freshness == BeliefFreshness.STALE || it.freshness == BeliefFreshness.UNKNOWN }
            .map { it.beliefId }
        // A belief with no revalidateBy never expires; one whose deadline equals now is not yet
        // expired. A belief can appear in both stale and expired lists.
        val expiredBeliefIds = state.beliefs
            .filter { belief -> belief.revalidateBy?.let { it < now } ?: false }
            .map { it.beliefId }
        val contradictions = state.beliefs
            .filter { it.contradictions.isNotEmpty() }
            .map { it.beliefId to it.contradictions }
        // Only contradictions block; stale or expired beliefs alone leave blocked false.
        val blocked = contradictions.isNotEmpty()
        return ReasoningOutcome(
            staleBeliefIds = staleBeliefIds,
            expiredBeliefIds = expiredBeliefIds,
            contradictions = contradictions,
            blocked = blocked,
        )
    }

    // ── Step 3: ACT ──────────────────────────────────────────────────────────

    /**
     * Records one action on the session and marks it as acting.
     * Persists a task if one is created as part of acting.
     */
    fun act(
        state: ReconstructedState,
        actionDescription: String,
        newTask: PendingTask? = null,
    ): CognitiveSessionRecord {
        val now = clock()
        if (newTask != null) sessionRepo.upsertTask(newTask)
        // Acting starts from state.session, not from the last returned record, so a second act
        // call on the same state drops actions recorded by the first; startedAt keeps its first
        // value once set.
        val updated = state.session.copy(
            status = CognitiveSessionStatus.ACTING,
            actionsTaken = state.session.actionsTaken + actionDescription,
            startedAt = state.session.startedAt ?: now,
        )
        sessionRepo.upsert(updated)
        return updated
    }

    // ── Step 4: AWAIT APPROVAL ───────────────────────────────────────────────

    /**
     * Suspends the session by persisting the approval and transitioning state.
     */
    fun awaitApproval(state: ReconstructedState, approval: PendingApproval): CognitiveSessionRecord {
        // The approval is persisted before the session status, so a failure between the two leaves
        // an open approval with the session still in its prior status.
        sessionRepo.upsertApproval(approval)
        val updated = state.session.copy(
            status = CognitiveSessionStatus.AWAITING_APPROVAL,
            actionsTaken = state.session.actionsTaken + "await-approval:${approval.approvalId}",
        )
        sessionRepo.upsert(updated)
        return updated
    }

    /**
     * Ingests a processed event for the current session.
     *
     * @return the repository's result of recording the event.
     */
    fun ingestEvent(session: CognitiveSessionRecord, event: ProcessedEvent): Boolean =
        sessionRepo.recordEvent(event.copy(processedBySessionId = session.sessionId, processedAt = clock()))

    // ── Step 5: TERMINATE ────────────────────────────────────────────────────

    /**
     * Terminates the session. If [completedTaskId] is set the task is closed.
     * Historical state (beliefs, events, approvals) is NOT deleted.
     * Cognitive memory from this session is not carried forward — the next session
     * starts fresh via [reconstruct].
     */
    fun terminate(
        session: CognitiveSessionRecord,
        reason: CognitiveSessionTerminationReason,
        completedTaskId: String? = null,
        errorMessage: String? = null,
    ): CognitiveSessionRecord {
        val now = clock()
        if (completedTaskId != null) {
            val tasks = sessionRepo.loadTasks(session.objectiveId).associateBy { it.taskId }
            // An unknown or foreign task id is ignored silently; loadTasks is scoped to the
            // session's objective, so a task of another objective is never completed here.
            tasks[completedTaskId]?.let { task ->
                sessionRepo.upsertTask(task.copy(status = PendingTaskStatus.COMPLETED, updatedAt = now))
            }
        }
        // Only ERROR maps to FAILED; every other termination reason ends as TERMINATED, so callers
        // that need a failed record must pass ERROR.
        val terminalStatus = if (reason == CognitiveSessionTerminationReason.ERROR)
            CognitiveSessionStatus.FAILED else CognitiveSessionStatus.TERMINATED
        val terminated = session.copy(
            status = terminalStatus,
            terminationReason = reason,
            errorMessage = errorMessage,
            endedAt = now,
        )
        sessionRepo.upsert(terminated)
        return terminated
    }

    // ── Approval resolution ──────────────────────────────────────────────────

    fun resolveApproval(
        approvalId: String,
        status: PendingApprovalStatus,
        resolution: String,
        objectiveId: String,
    ) {
        val now = clock()
        val open = sessionRepo.loadOpenApprovals(objectiveId)
        // Only open approvals are matched, so an approval that is already resolved, or that
        // belongs to another objective, is left unchanged without error.
        open.firstOrNull { it.approvalId == approvalId }?.let { approval ->
            sessionRepo.upsertApproval(
                approval.copy(status = status, resolvedAt = now, resolution = resolution),
            )
        }
    }

    // ── Convenience: start a fresh session after termination ─────────────────

    /**
     * Begins a new session for the same objective, continuing from persisted
     * institutions. Previous cognitive working memory is discarded.
     */
    fun startFresh(
        objectiveId: String,
        traceId: String = newId(),
    ): ReconstructedState {
        // Terminate nothing — start fresh on top of persisted state.
        val previous = sessionRepo.loadLatestTerminated(objectiveId)
        // The previous session is looked up before reconstruct runs, so the new CREATED session is
        // never a candidate, and the lookup returns only terminated sessions.
        val fresh = reconstruct(objectiveId, traceId)
        // continuedFromSessionId is set only on the returned state, not on the persisted session
        // record; it is null when no terminated session exists for the objective.
        return if (previous != null) fresh.copy(continuedFromSessionId = previous.sessionId) else fresh
    }

    // ── Supporting types ─────────────────────────────────────────────────────

    data class ReconstructedState(
        val session: CognitiveSessionRecord,
        val beliefs: List<BeliefRecord>,
        val pendingTasks: List<PendingTask>,
        val pendingApprovals: List<PendingApproval>,
        val reconstructedAt: Instant,
        val continuedFromSessionId: String? = null,
    )

    data class ReasoningOutcome(
        val staleBeliefIds: List<String>,
        val expiredBeliefIds: List<String>,
        val contradictions: List<Pair<String, List<String>>>,
        val blocked: Boolean,
    ) {
        /**
         * For example, two stale, one expired and no contradictions give "stale=2 expired=1
         * contradictions=0 blocked=false".
         */
        fun summary(): String =
            "stale=${staleBeliefIds.size} expired=${expiredBeliefIds.size} " +
            "contradictions=${contradictions.size} blocked=$blocked"
    }
}
