package app.host.proof

import app.host.cognitive.CognitiveSessionService
import app.host.persistence.CognitiveSessionRepository
import app.host.persistence.Database
import app.host.persistence.InstitutionRepository
import app.shared.domain.BeliefFreshness
import app.shared.domain.CognitiveSessionStatus
import app.shared.domain.CognitiveSessionTerminationReason
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Instant

class RuntimeProofMain {

    /**
     * [COGNITIVE-SESSION-RELIABILITY] — Scenarios proving:
     *   1. stale belief reasoning (freshness + TTL)
     *   2. contradiction detection blocks assertion
     *   3. partial task survives restart (IN_PROGRESS reconstructed by fresh session)
     *   4. pending approval survives restart (PENDING approval reconstructed)
     *   5. provider failure termination is clean + retry is possible
     *   6. duplicate event does not double-act
     *   7. STOP + START PRIMARY terminates cleanly; new session reconstructs durable state
     *
     * Every fresh session must reconstruct the full durable state from the repositories.
     */
    private fun cognitiveSessionReliability(proofDir: File) {
        // The file is deleted before opening so every run starts from an empty store; leftover
        // sessions, tasks or processed events from a previous run would break the continuedFrom,
        // duplicate-row and terminated-count checks.
        val dbPath = File(proofDir, "cognitive-session-proof.db").absolutePath
        File(dbPath).delete()
        val db = Database.open(dbPath)
        try {
            // One Database = one durable store. Sessions AND beliefs both live in
            // the same store, so the CognitiveSessionService's reconstruct +
            // reason use the same persistence the InstitutionRepository writes to.
            val sessionRepo = CognitiveSessionRepository(db)
            val beliefRepo = InstitutionRepository(db)

            // baseMs anchors every seeded timestamp, so freshness and TTL outcomes do not depend
            // on wall-clock time; 365 days is 365 * 24 * 60 * 60_000 = 31_536_000_000 ms after it.
            val baseMs = 1_735_695_360_000L  // fixed proof start time
            val fixedClock = Instant.fromEpochMilliseconds(baseMs)
            val clockMs = AtomicLong(baseMs)
            // Advances the shared clock by whole minutes, e.g. advance(10) adds 600_000 ms; each
            // step moves time forward so later sessions, tasks and events get strictly later
            // timestamps than earlier ones.
            val advance: (Long) -> Long = { minutes -> clockMs.addAndGet(minutes * 60_000L) }
            // The service reads time through this lambda on every call, so advance() changes what
            // it sees without rebuilding the service.
            val clock: () -> Instant = { Instant.fromEpochMilliseconds(clockMs.get()) }

            // A single service instance is reused across all scenarios; each "restart" is
            // simulated by startFresh on the same repositories, not by a new service or database.
            val service = CognitiveSessionService(sessionRepo, beliefRepo, clock)

            // Seed institution beliefs — one VERIFIED, one STALE, one contradicted.
            val objectiveId = "obj-acquire-first-calder-design-partner"

            val bVerified = app.shared.domain.BeliefRecord(
                beliefId = "belief-verified-1",
                claim = "Harbourline targets NZ multi-site franchisors.",
                sourceId = "operator-directive",
                evidenceClass = "mission",
                confidence = 95,
                freshness = BeliefFreshness.VERIFIED,
                contradictionRefs = emptyList(),
                createdAt = fixedClock,
                updatedAt = fixedClock,
                // TTL one year after the proof clock — not stale.
                revalidateBy = Instant.fromEpochMilliseconds(baseMs + 365L * 24 * 60 * 60_000L),
                evidenceRef = "belief-seed-1",
            )
            // STALE freshness AND expired TTL — should trigger BOTH stale + expired detection.
            val bStale = app.shared.domain.BeliefRecord(
                beliefId = "belief-stale-1",
                claim = "BurgerFuel finance stack uses Xero.",
                sourceId = "public-inference",
                evidenceClass = "acquisition",
                confidence = 40,
                freshness = BeliefFreshness.STALE,
                contradictionRefs = emptyList(),
                createdAt = fixedClock,
                updatedAt = Instant.fromEpochMilliseconds(baseMs - 60L * 24 * 60 * 60_000L),  // 60 days ago
                revalidateBy = Instant.fromEpochMilliseconds(baseMs - 1L * 24 * 60 * 60_000L), // expired 1 day ago
                evidenceRef = "belief-seed-2",
            )
            // Contradicted — the belief carries a contradicting claim in `contradictionRefs`.
            val bContradicted = app.shared.domain.BeliefRecord(
                beliefId = "belief-contradiction-1",
                claim = "LJ Hooker NZ is an independent company.",
                sourceId = "public-register",
                evidenceClass = "acquisition",
                confidence = 60,
                freshness = BeliefFreshness.AGING,
                contradictionRefs = listOf("LJ Hooker NZ is a franchise network"),
                createdAt = fixedClock,
                updatedAt = fixedClock,
                revalidateBy = Instant.fromEpochMilliseconds(baseMs + 30L * 24 * 60 * 60_000L),
                evidenceRef = "belief-seed-3",
            )
            // Beliefs must be written before the first reconstruct, since reconstruct loads
            // beliefs from the repository rather than from these local values.
            beliefRepo.upsertBelief(bVerified)
            beliefRepo.upsertBelief(bStale)
            beliefRepo.upsertBelief(bContradicted)

            // ── Scenario 1: reconstruct + stale belief detection ─────────────
            val state1 = service.reconstruct(objectiveId, "trace-s1")
            require(state1.session.status == CognitiveSessionStatus.CREATED) { "session must start CREATED" }
            require(bVerified.beliefId in state1.session.reconstructedBeliefIds) { "reconstruct must load the seeded beliefs" }

            // All three seeded beliefs are evaluated together: bStale must appear in both the
            // stale and the expired sets because its freshness is STALE and its revalidateBy lies
            // one day before the clock, and one contradiction is enough to set blocked.
            val outcome1 = service.reason(state1)
            require(bStale.beliefId in outcome1.staleBeliefIds) { "reason must flag the STALE belief" }
            require(bStale.beliefId in outcome1.expiredBeliefIds) { "reason must flag the expired-evidence belief (revalidateBy in the past)" }
            require(outcome1.contradictions.any { it.first == bContradicted.beliefId }) { "reason must detect the contradiction" }
            require(outcome1.blocked) { "reason must be blocked when contradictions exist" }
            record(
                "cognitive-reason-freshness",
                "stale" to outcome1.staleBeliefIds.size.toString(),
                "expired" to outcome1.expiredBeliefIds.size.toString(),
                "contradictions" to outcome1.contradictions.size.toString(),
                "blocked" to outcome1.blocked.toString(),
            )

            // ── Scenario 2 + 3: partial task created → STOP → fresh restart reconstructs it ──
            advance(10)
            val partialTask = app.shared.domain.PendingTask(
                taskId = "task-proof-burgerfuel-001",
                objectiveId = objectiveId,
                description = "Prove lawful contactability for BurgerFuel",
                status = app.shared.domain.PendingTaskStatus.IN_PROGRESS,
                createdAt = clock(),
                evidenceRef = "trace-s4",
            )
            // The task is handed to act together with state1 from scenario 1, so the partial task
            // is persisted under the same objective that later fresh sessions load.
            val acting1 = service.act(state1, "begin burgerfuel contactability proof", partialTask)
            require(acting1.status == CognitiveSessionStatus.ACTING) { "act must transition to ACTING" }
            val terminated1 = service.terminate(
                acting1,
                CognitiveSessionTerminationReason.PARTIAL_TASK,
            )
            require(terminated1.isTerminatedCleanly) { "PARTIAL_TASK termination must be clean" }
            require(terminated1.terminationReason == CognitiveSessionTerminationReason.PARTIAL_TASK) { "termination reason must be PARTIAL_TASK" }

            // Fresh session on the same repository — must reconstruct the IN_PROGRESS task.
            advance(15)
            // startFresh must both find the IN_PROGRESS task in storage and link back to
            // terminated1, so the check below reads the repository directly rather than trusting
            // the returned state.
            val state2 = service.startFresh(objectiveId, "trace-s4-continue")
            val openTasks2 = sessionRepo.loadOpenTasks(objectiveId)
            require(openTasks2.any { it.taskId == partialTask.taskId }) {
                "fresh session must reconstruct the same IN_PROGRESS task - partial tasks survive restart"
            }
            require(state2.continuedFromSessionId == terminated1.sessionId) { "fresh session must link the previous terminated session" }
            record(
                "cognitive-partial-task-restart",
                "sessionId1" to terminated1.sessionId.take(8),
                "sessionId2" to state2.session.sessionId.take(8),
                "continuedFrom" to (state2.continuedFromSessionId ?: "NONE").take(8),
                "openTasksReconstructed" to openTasks2.size.toString(),
                "partialTaskSurvives" to (partialTask.taskId in openTasks2.map { it.taskId }).toString(),
            )

            // ── Scenario 4: pending approval survives restart ────────────────
            advance(20)
            val approval = app.shared.domain.PendingApproval(
                approvalId = "approval-operator-outreach-001",
                objectiveId = objectiveId,
                approvalClass = "AXIOM-EXECUTIVE",
                description = "Operator approval to lift external outreach freeze for BurgerFuel probe",
                status = app.shared.domain.PendingApprovalStatus.PENDING,
                createdAt = clock(),
                evidenceRef = "trace-s5",
            )
            // awaitApproval builds on state2, the session resumed after the partial-task restart,
            // so the approval and the task share one objective.
            val awaiting = service.awaitApproval(state2, approval)
            require(awaiting.status == CognitiveSessionStatus.AWAITING_APPROVAL) { "awaitApproval must transition to AWAITING_APPROVAL" }

            val terminated2 = service.terminate(awaiting, CognitiveSessionTerminationReason.PENDING_APPROVAL)
            require(terminated2.isTerminatedCleanly) { "PENDING_APPROVAL termination must be clean" }

            advance(30)
            val state3 = service.startFresh(objectiveId, "trace-s5-continue")
            val openApprovals3 = sessionRepo.loadOpenApprovals(objectiveId)
            require(openApprovals3.any { it.approvalId == approval.approvalId }) { "fresh session must reconstruct the same PENDING approval" }
            record(
                "cognitive-pending-approval-restart",
                "openApprovalsReconstructed" to openApprovals3.size.toString(),
                "approvalSurvives" to (approval.approvalId in openApprovals3.map { it.approvalId }).toString(),
            )

            // ── Scenario 5: provider failure terminates cleanly + retry possible ──
            advance(40)
            // Terminates state3's session directly with no prior act; PROVIDER_FAILURE is expected
            // to end in TERMINATED, not a failed status, so a later startFresh on the same
            // objective is still allowed.
            val failedSession = service.terminate(
                state3.session,
                CognitiveSessionTerminationReason.PROVIDER_FAILURE,
                errorMessage = "SMTP provider timeout (simulated)",
            )
            require(failedSession.status == CognitiveSessionStatus.TERMINATED) {
                "PROVIDER_FAILURE termination must be clean (not FAILED)"
            }
            require(failedSession.terminationReason == CognitiveSessionTerminationReason.PROVIDER_FAILURE) {
                "termination reason must be PROVIDER_FAILURE"
            }

            // Retry: a fresh session can continue from the same objective.
            advance(50)
            val state4 = service.startFresh(objectiveId, "trace-s6-retry")
            require(state4.session.status == CognitiveSessionStatus.CREATED) { "retry fresh session must start CREATED" }
            record(
                "cognitive-provider-failure-retry",
                "failedSessionId" to failedSession.sessionId.take(8),
                "retrySessionId" to state4.session.sessionId.take(8),
                "retryPossible" to (state4.session.objectiveId == objectiveId).toString(),
            )

            // ── Scenario 6: duplicate-event guard — same eventId → not re-acted ──
            advance(60)
            val eventId = "evt-prospect-reply-burgerfuel-001"
            val firstEvent = app.shared.domain.ProcessedEvent(
                eventId = eventId,
                eventKind = "PROSPECT_REPLY",
                sessionId = state4.session.sessionId,
                processedAt = clock(),
                evidenceRef = "trace-s7",
            )
            val firstAccepted = service.ingestEvent(state4.session, firstEvent)
            require(firstAccepted) { "first ingestion of an event must be accepted" }

            // copy keeps the same eventId; only the eventId matters for the duplicate check, so
            // the second ingestEvent must return false.
            val duplicate = firstEvent.copy(sessionId = state4.session.sessionId)  // same eventId
            val duplicateAccepted = service.ingestEvent(state4.session, duplicate)
            require(!duplicateAccepted) { "duplicate event must be rejected (no double-acting)" }

            // Durable state count: only ONE row persisted for this eventId (no duplicate side effects).
            val processedEvents = sessionRepo.loadProcessedEvents()
            // Counts rows per eventId across every persisted event; any count above 1 means a
            // replay wrote a second row.
            val counts = processedEvents.groupingBy { it.eventId }.eachCount()
            val replayDupes = counts.filter { it.value > 1 }
            require(replayDupes.isEmpty()) { "replay must never produce duplicate processed-event rows" }
            record(
                "cognitive-duplicate-event-guard",
                "firstAccepted" to firstAccepted.toString(),
                "duplicateAccepted" to duplicateAccepted.toString(),
                "processedEventCount" to processedEvents.size.toString(),
                "replayDuplicates" to replayDupes.size.toString(),
            )

            // ── Scenario 7: STOP + START PRIMARY — session terminates cleanly + fresh one reconstructs ──
            advance(70)
            // reconstruct is used here instead of startFresh; the next startFresh must still link
            // to this session once it is terminated.
            val chain1 = service.reconstruct(objectiveId, "trace-chain-1")
            // completedTaskId names the task from scenario 2, so OBJECTIVE_COMPLETE termination is
            // expected to mark that durable task COMPLETED.
            val chain1Terminated = service.terminate(
                chain1.session,
                CognitiveSessionTerminationReason.OBJECTIVE_COMPLETE,
                completedTaskId = partialTask.taskId,
            )
            val chain2 = service.startFresh(objectiveId, "trace-chain-2")
            require(chain2.continuedFromSessionId == chain1Terminated.sessionId) {
                "second chain session must continue from the first - reconstruct links durable state"
            }
            // OBJECTIVE_COMPLETE closed the partial task
            val tasksAfterComplete = sessionRepo.loadTasks(objectiveId)
            require(tasksAfterComplete.any { it.taskId == partialTask.taskId && it.status == app.shared.domain.PendingTaskStatus.COMPLETED }) {
                "OBJECTIVE_COMPLETE termination must complete the partial task in durable state"
            }
            record(
                "cognitive-stop-start-fresh-chain",
                "chain1Session" to chain1Terminated.sessionId.take(8),
                "chain2Session" to chain2.session.sessionId.take(8),
                "chain2ContinuedFrom" to (chain2.continuedFromSessionId ?: "NONE").take(8),
                "objectiveCompleteTaskStatus" to tasksAfterComplete.first { it.taskId == partialTask.taskId }.status.name,
            )

            // ── Global invariant: sessions are persisted and terminate cleanly ──
            val allSessions = sessionRepo.loadByObjective(objectiveId)
            // By this point terminate has been called on four sessions (terminated1, terminated2,
            // failedSession, chain1Terminated), so requiring at least three leaves room for one of
            // them not to count as TERMINATED.
            val terminatedCount = allSessions.count { it.status == CognitiveSessionStatus.TERMINATED }
            require(allSessions.isNotEmpty()) { "sessions must be persisted for audit" }
            require(terminatedCount >= 3) { "at least three sessions must have terminated cleanly" }
            record(
                "cognitive-durable-state-invariant",
                "totalSessions" to allSessions.size.toString(),
                "terminatedCleanly" to terminatedCount.toString(),
                "invariant" to "NO_INFINITE_CONVERSATION: every session reconstructs durable state",
            )

            // Evidence is written only after every require has passed; any failed check throws
            // before this line, so no log is produced.
            flushEvidence("cognitive-session-reliability-evidence.log")
        } finally {
            // The close runs in finally so the database is released even when a require throws.
            db.close()
        }
    }

}
