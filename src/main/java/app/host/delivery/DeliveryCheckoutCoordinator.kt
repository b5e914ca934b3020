/*
 * Keeps a durable first-in-first-out queue of checkout waiters and gives an owned lease to the
 * waiter at its head, guarded by a runner lock and a repository lock claimed from the store. Every
 * queue change goes through store.coordinateCheckout, whose lambda receives the current queue and
 * returns the replacement queue paired with a result. A caller registers a waiter, then tryAcquire
 * or await turns it into an OWNED lease, verifyHandoff or verifyIsolatedAdmission records a stable
 * checkout snapshot, and resume runs the mission. Leases release through a callback that marks the
 * waiter RELEASED. A dead owner is recovered by the next claimant or realigned by
 * alignSameWriterController.
 */
package app.host.delivery

import app.host.security.SecureCredentialStore
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * By default ownerAlive treats a process as alive only if it exists and its start instant, as a
 * string, equals the recorded one, so a reused pid does not count; strings from now() are parsed
 * with Instant.parse and so must be ISO-8601 instants.
 */
internal class DeliveryCheckoutCoordinator(
    private val store: DeliveryStore,
    private val now: () -> String = ::deliveryNow,
    private val ownerAlive: (Long, String) -> Boolean = { pid, startedAt -> ProcessHandle.of(pid).orElse(null)?.let { it.isAlive && it.info().startInstant().orElse(null)?.toString() == startedAt } == true },
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    // Waiters in these phases hold no place in the queue; the head is the first waiter outside
    // this set.
    private val terminalPhases = setOf("RELEASED", "RECOVERED_RELEASE", "CANCELLED")

    // Returns the existing live waiter for the id instead of queueing another, so a repeated call
    // with the same arguments keeps the original sequence and position.
    fun register(id: String, repository: String, nextSafeAction: String): DeliveryCheckoutWaiter {
        // Ids are 1 to 160 letters, digits, colons or hyphens, and the repository must be in the
        // canonical set.
        require(id.matches(Regex("[A-Za-z0-9:-]{1,160}")) && repository in COLTER_CANONICAL_REPOSITORIES && nextSafeAction.isNotBlank() && nextSafeAction.length <= 200) { "Bounded Colter checkout waiter required" }
        return store.coordinateCheckout { queue ->
            queue.waiters.lastOrNull { it.id == id && it.phase !in terminalPhases }?.let { existing ->
                require(existing.repository == repository && existing.nextSafeAction == nextSafeAction) { "A durable waiter cannot acquire another repository or next action" }
                queue to existing
            } ?: run {
                // The queue's next sequence orders the FIFO; Math.addExact throws rather than
                // wrapping at Long.MAX_VALUE.
                val waiter = DeliveryCheckoutWaiter(id, queue.nextSequence, repository, nextSafeAction, now())
                queue.copy(nextSequence = Math.addExact(queue.nextSequence, 1L), waiters = queue.waiters + waiter) to waiter
            }
        }
    }

    // Reads the newest entry for the id; last throws NoSuchElementException if the id was never
    // registered.
    fun status(id: String): DeliveryCheckoutWaiter = store.coordinateCheckout { queue -> queue to queue.waiters.last { it.id == id } }

    // Returns null when the caller must wait, or an OWNED lease holding both locks. The two
    // variables track claimed locks so the catch block can close them if the pass throws; once
    // coordinateCheckout returns, they belong to the lease.
    fun tryAcquire(id: String): DeliveryCheckoutLease? {
        store.controls()
        var acquiredRunner: AutoCloseable? = null
        var acquiredRepository: AutoCloseable? = null
        return try {
            store.coordinateCheckout { originalQueue ->
                var queue = originalQueue
                var current = queue.waiters.last { it.id == id }
                // A terminal newest entry is re-queued at the tail with the old repository and
                // next action. Example: entry 4 is RELEASED and nextSequence is 9, so the new
                // entry gets 9 and nextSequence becomes 10.
                if (current.phase in terminalPhases) { current = DeliveryCheckoutWaiter(id, queue.nextSequence, current.repository, current.nextSafeAction, now()); queue = queue.copy(nextSequence = Math.addExact(queue.nextSequence, 1L), waiters = queue.waiters + current) }
                // A retry scheduled for later returns without counting an attempt or touching
                // locks; a freshly re-queued entry has no retry time and passes.
                if (current.nextRetryAt?.let(Instant::parse)?.isAfter(Instant.parse(now())) == true) return@coordinateCheckout queue to null
                val head = checkNotNull(queue.waiters.firstOrNull { it.phase !in terminalPhases }) { "Queued checkout waiter missing" }
                // An OWNED head blocks everyone while its process is alive; a head with no
                // recorded pid or start instant is treated as alive, so only a provably dead owner
                // is recovered.
                if (head.phase == "OWNED" && (head.ownerPid == null || head.ownerStartedAt == null || ownerAlive(head.ownerPid, head.ownerStartedAt))) return@coordinateCheckout waitingLease(current, queue)
                // With a non-OWNED head, only that head entry may proceed.
                if (head.phase != "OWNED" && head.sequence != current.sequence) return@coordinateCheckout waitingLease(current, queue)
                val lock = store.claimRunner() ?: return@coordinateCheckout waitingLease(current, queue)
                acquiredRunner = lock
                // The runner lock is closed before backing off, so a waiting caller never keeps
                // one lock while lacking the other.
                val headLock = store.claimRepository(current.repository) ?: run { acquiredRunner?.close(); acquiredRunner = null; return@coordinateCheckout waitingLease(current, queue) }
                acquiredRepository = headLock
                // The dead head is marked RECOVERED_RELEASE. If it was the caller's own entry, the
                // caller is re-queued and proceeds only if it is now the first live waiter;
                // otherwise both locks close and it backs off. Example: dead head 5 is current and
                // 6 and 7 wait, so current becomes 8, head is 6, and the call returns null.
                if (head.phase == "OWNED") { queue = queue.copy(waiters = queue.waiters.map { if (it.sequence == head.sequence) it.copy(phase = "RECOVERED_RELEASE", releasedAt = now()) else it }); if (head.sequence == current.sequence) { current = DeliveryCheckoutWaiter(id, queue.nextSequence, current.repository, current.nextSafeAction, now()); queue = queue.copy(nextSequence = Math.addExact(queue.nextSequence, 1L), waiters = queue.waiters + current) }; if (queue.waiters.firstOrNull { it.phase !in terminalPhases }?.sequence != current.sequence) { acquiredRepository?.close(); acquiredRunner?.close(); acquiredRepository = null; acquiredRunner = null; return@coordinateCheckout waitingLease(current, queue) } }
                // Pid plus start instant is the identity ownerAlive compares later; a missing
                // start instant fails the acquisition.
                val self = ProcessHandle.current(); val startedAt = checkNotNull(self.info().startInstant().orElse(null)).toString()
                // Later checks reject a lease whose nonce no longer matches the waiter.
                val nonce = UUID.randomUUID().toString()
                val repositoryLease = checkNotNull(acquiredRepository)
                val runnerLease = checkNotNull(acquiredRunner)
                val lease = ownedLease(current, nonce, repositoryLease, runnerLease)
                // Acquiring counts an attempt and clears any retry time.
                queue.copy(waiters = queue.waiters.map { if (it.sequence == current.sequence) it.copy(phase = "OWNED", attempts = Math.addExact(current.attempts, 1), nextRetryAt = null, ownerPid = self.pid(), ownerStartedAt = startedAt, nonce = nonce) else it }) to lease
            }
        } catch (failed: Throwable) {
            // The runner lock closes in finally, so it is released even if closing the repository
            // lock throws.
            try { acquiredRepository?.close() } finally { acquiredRunner?.close() }
            throw failed
        }
    }

    /** Restart path for a same-writer handoff after the prior controller has exited. Reacquires both kernel locks, revalidates the prior identity and frozen source, then replaces only that owner identity. */
    internal fun alignSameWriterController(plan: DeliveryWriterPlan, intent: DeliveryControllerAlignmentIntent, keyProvider: String, credentials: SecureCredentialStore): DeliveryCheckoutLease {
        // The signature is checked over the intent's JSON with its signature field set to null.
        DeliveryNativeAttestation.requireVerified(deliveryJson.encodeToString(DeliveryControllerAlignmentIntent.serializer(), intent.copy(signature = null)), intent.signature, keyProvider, credentials)
        val grant = intent.originalGrant; val previous = grant.controllers.last()
        // Requires an assessment successor, an assessment turn that is the plan's only turn, a
        // matching plan hash, an unreleased grant, and a previous controller (last in the grant's
        // list) that ownerAlive reports as gone.
        require(plan.assessmentSuccessor != null && DeliveryAssessmentTaskPolicy.isAssessment(grant.turn) && intent.planHash == DeliverySerializedWriters.planHash(plan) && grant.turn == plan.turns.single() && grant.releasedAt == null && grant.releaseRef == null && !ownerAlive(previous.pid, previous.startedAt)) { "Only an authorised same-Assessment-writer transition after exact controller drain is allowed" }
        // The scoped paths are snapshotted again and must equal the snapshot frozen in the intent.
        require(DeliverySourceSnapshot.capture(Path.of(grant.worktree), grant.turn.scopePaths, store.ownershipBoundary) == intent.sourceSnapshot) { "Frozen source changed before controller alignment" }
        store.controls()
        // Unlike tryAcquire, a held lock is an error here, not a reason to wait.
        val runner = store.claimRunner() ?: error("The prior runner still owns its kernel lease")
        var repository: AutoCloseable? = null
        return try {
            repository = store.claimRepository("ColterHQ/colter") ?: error("The prior repository controller still owns its kernel lease")
            store.coordinateCheckout { queue ->
                val owner = queue.waiters.single { it.sequence == previous.sequence }
                // The entry must be this plan's writer for the grant index, still OWNED under the
                // previous pid, start instant and nonce, and still the queue head.
                require(owner.id == "${plan.id}:writer:${grant.index}" && owner.phase == "OWNED" && owner.repository in COLTER_CANONICAL_REPOSITORIES && owner.ownerPid == previous.pid && owner.ownerStartedAt == previous.startedAt && owner.nonce == previous.nonce && queue.waiters.first { it.phase !in terminalPhases }.sequence == owner.sequence) { "Controller alignment cannot recover another waiter, steal a lease or change FIFO ownership" }
                val self = ProcessHandle.current(); val startedAt = checkNotNull(self.info().startInstant().orElse(null)).toString()
                val nonce = UUID.randomUUID().toString()
                val lease = ownedLease(owner, nonce, checkNotNull(repository), runner)
                // Only the owner identity changes; phase, attempts, handoff and resumedAt stay as
                // they were.
                queue.copy(waiters = queue.waiters.map { if (it.sequence == owner.sequence) it.copy(ownerPid = self.pid(), ownerStartedAt = startedAt, nonce = nonce) else it }) to lease
            }
        } catch (failed: Throwable) { try { repository?.close() } finally { runner.close() }; throw failed }
    }

    private fun ownedLease(waiter: DeliveryCheckoutWaiter, nonce: String, repository: AutoCloseable, runner: AutoCloseable): DeliveryCheckoutLease {
        // Ensures each lock is closed at most once across the queue pass and the finally block.
        val closed = AtomicBoolean()
        return DeliveryCheckoutLease(waiter.repository, waiter.id, waiter.sequence, nonce) {
            // The release checks the waiter is still OWNED under this nonce, closes the locks,
            // then marks it RELEASED; if the check or store fails, finally still closes the locks
            // and the waiter state is left unchanged.
            try { store.coordinateCheckout { latest -> val owner = latest.waiters.single { it.sequence == waiter.sequence }; check(owner.phase == "OWNED" && owner.nonce == nonce) { "Checkout release identity changed" }; if (closed.compareAndSet(false, true)) try { repository.close() } finally { runner.close() }; latest.copy(waiters = latest.waiters.map { if (it.sequence == waiter.sequence) it.copy(phase = "RELEASED", releasedAt = now()) else it }) to Unit } }
            finally { if (closed.compareAndSet(false, true)) try { repository.close() } finally { runner.close() } }
        }
    }

    fun verifyHandoff(lease: DeliveryCheckoutLease, snapshot: () -> Map<String, String>) {
        lease.requireHeld(lease.repository)
        // Two snapshots are taken back to back and, ignoring observedAt, must be identical, so any
        // change between reads rejects the handoff.
        val before = snapshot().filterKeys { it != "observedAt" }; val after = snapshot().filterKeys { it != "observedAt" }
        // Requires no byte changes or extra worktrees, a 40-character lowercase hex head, a
        // non-blank branch other than main or master, and the listed identity and hash fields
        // present.
        require(before == after && before["repository"] == lease.repository && before["workingBytesChanged"] == "false" && before["additionalWorktreeCreated"] == "false" && before["head"]?.matches(Regex("[0-9a-f]{40}")) == true && before["branch"]?.let { it.isNotBlank() && it !in setOf("main", "master") } == true && listOf("repositoryId", "worktreeId", "worktree", "dirtyPathCatalogueHash", "indexSha256").all { before[it]?.isNotBlank() == true }) { "Stable preserved canonical checkout handoff required" }
        // The first snapshot is stored only while the lease's sequence is still OWNED under the
        // same nonce.
        store.coordinateCheckout { queue -> val owner = queue.waiters.single { it.sequence == lease.sequence }; require(owner.phase == "OWNED" && owner.nonce == lease.nonce) { "Checkout handoff ownership changed" }; queue.copy(waiters = queue.waiters.map { if (it.sequence == lease.sequence) it.copy(handoff = before) else it }) to Unit }
    }

    /** Verifies that the canonical repository stayed unchanged and no worktree was created before recording an isolated mission admission. */
    fun verifyIsolatedAdmission(lease: DeliveryCheckoutLease, snapshot: () -> Map<String, String>) {
        lease.requireHeld(lease.repository); val before = snapshot().filterKeys { it != "observedAt" }; val after = snapshot().filterKeys { it != "observedAt" }
        // Unlike verifyHandoff, no worktreeId is needed and any non-blank branch, including main,
        // is accepted.
        require(before == after && before["repository"] == lease.repository && before["workingBytesChanged"] == "false" && before["additionalWorktreeCreated"] == "false" && before["head"]?.matches(Regex("[0-9a-f]{40}")) == true && listOf("repositoryId", "worktree", "branch", "dirtyPathCatalogueHash", "indexSha256").all { before[it]?.isNotBlank() == true }) { "Stable canonical repository required before isolated mission creation" }
        store.coordinateCheckout { queue -> val owner = queue.waiters.single { it.sequence == lease.sequence }; require(owner.phase == "OWNED" && owner.nonce == lease.nonce) { "Isolated admission ownership changed" }; queue.copy(waiters = queue.waiters.map { if (it.sequence == lease.sequence) it.copy(handoff = before + ("mode" to "ISOLATED_MISSION")) else it }) to Unit }
    }

    suspend fun <T> resume(lease: DeliveryCheckoutLease, action: suspend () -> T): T {
        lease.requireHeld(lease.repository)
        // resumedAt is set before the action runs, so a second call on the same entry fails; a
        // handoff must already be recorded.
        store.coordinateCheckout { queue -> val owner = queue.waiters.single { it.sequence == lease.sequence }; require(owner.phase == "OWNED" && owner.nonce == lease.nonce && owner.handoff.isNotEmpty() && owner.resumedAt == null) { "Mission cannot resume without the exact verified handoff" }; queue.copy(waiters = queue.waiters.map { if (it.sequence == lease.sequence) it.copy(resumedAt = now()) else it }) to Unit }
        // The action runs outside the queue pass.
        return action()
    }

    suspend fun await(id: String, maximumWaitMs: Long = 14_400_000L): DeliveryCheckoutLease {
        // The budget must be 1 to 14,400,000 ms, four hours; System.nanoTime keeps elapsed time
        // independent of wall-clock changes.
        require(maximumWaitMs in 1..14_400_000L); val started = System.nanoTime()
        while ((System.nanoTime() - started) / 1_000_000L < maximumWaitMs) {
            store.controls()
            tryAcquire(id)?.let { return it }
            // An unknown phase fails instead of looping.
            val waiter = status(id); require(waiter.phase in setOf("WAITING", "OWNED") + terminalPhases) { "Unknown checkout waiter phase" }
            // With no stored retry time the wait falls back to backoff for at least one attempt,
            // 60 seconds.
            val next = waiter.nextRetryAt ?: Instant.parse(now()).plusSeconds(backoffSeconds(waiter.attempts.coerceAtLeast(1))).toString()
            val remaining = maximumWaitMs - (System.nanoTime() - started) / 1_000_000L
            if (remaining <= 0L) break
            // Sleeps until the next retry, clamped to 1 to 300,000 ms and then to the remaining
            // budget. Example: a retry 120 s away with 50,000 ms left sleeps 50,000 ms, then the
            // loop exits.
            pause(Duration.between(Instant.parse(now()), Instant.parse(next)).toMillis().coerceIn(1L, 300_000L).coerceAtMost(remaining))
        }
        // The waiter stays queued when the budget runs out.
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Checkout waiter $id remains queued; original source budgets unchanged")
    }

    fun cancelAbandonedWaiting(request: DeliveryCheckoutCancellationRequest, requireOperator: (String) -> Unit): DeliveryCheckoutWaiter {
        // Operator authorisation runs before any validation or queue access.
        requireOperator(request.operatorId)
        require(request.waiterId == request.continuationOperationId + ":authorise" && request.nextSafeAction == "CONTINUE_EXACT_ISOLATED_CONDUCTOR_OPERATION") { "Cancellation is bounded to the exact continuation authorise waiter semantics" }
        // A match needs both id and sequence; zero or several matches fail requireNotNull.
        return store.coordinateCheckout { queue ->
            val current = requireNotNull(queue.waiters.singleOrNull { it.id == request.waiterId && it.sequence == request.waiterSequence }) { "Exact queued waiter identity is required" }
            // Phase, pid, start instant and nonce must equal the request's expected values, and
            // the entry must have no handoff, resume or release, so a waiter that progressed
            // cannot be cancelled.
            require(current.repository == request.repository && current.nextSafeAction == request.nextSafeAction && current.phase == request.expectedPhase && current.ownerPid == request.expectedOwnerPid && current.ownerStartedAt == request.expectedOwnerStartedAt && current.nonce == request.expectedNonce && current.handoff.isEmpty() && current.resumedAt == null && current.releasedAt == null) { "Only the exact abandoned WAITING waiter with no owner identity can be cancelled" }
            val cancelled = current.copy(phase = "CANCELLED", cancelledAt = now())
            queue.copy(waiters = queue.waiters.map { if (it.sequence == current.sequence) cancelled else it }) to cancelled
        }
    }

    // Counts a failed attempt for the waiter and schedules its next retry with backoff.
    private fun waitingLease(current: DeliveryCheckoutWaiter, queue: DeliveryCheckoutQueue): Pair<DeliveryCheckoutQueue, DeliveryCheckoutLease?> { val attempts = Math.addExact(current.attempts, 1); val retry = Instant.parse(now()).plusSeconds(backoffSeconds(attempts)).toString(); return queue.copy(waiters = queue.waiters.map { if (it.sequence == current.sequence) it.copy(attempts = attempts, nextRetryAt = retry) else it }) to null }

    companion object {
        /**
         * Doubles from 60 seconds and caps at 300: attempt 1 gives 60, 2 gives 120, 3 gives 240, 4
         * or more give 300; the shift is capped at 3, so large counts never shift further.
         */
        fun backoffSeconds(attempt: Int): Long { require(attempt > 0); return minOf(60L shl minOf(attempt - 1, 3), 300L) }
    }
}
