/*
 * Drives bounded delivery of board cards. It reconciles the cards and the main commit into product
 * items, selects and compiles one mission, and executes it step by step through workers,
 * repository, CI, acceptance evidence and board publication. Each completed step is saved through
 * the store, so a later pass resumes from the stored run. Failures become typed DeliveryGate
 * blockers that either schedule a bounded repair or end the run and may queue a human decision.
 * Runner, item, repository and checkout leases are claimed before work, and reconcile must have
 * stored its snapshots before any mission compiles.
 */
package app.host.delivery

import app.shared.contracts.http.ApprovalStateDto
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Every time value here comes from now() as an ISO-8601 instant string and is parsed back with
 * Instant.parse for budget, expiry and backoff checks, so an injected clock must return that
 * format. The class keeps no mutable fields of its own: run state lives in store, and methods
 * re-read it when they need it.
 */
class DeliveryOrchestrator internal constructor(
    private val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    internal val trello: DeliveryTrelloPort,
    internal val github: DeliveryGitHubPort,
    private val repository: DeliveryRepositoryPort,
    private val workers: DeliveryWorkerPort,
    private val verification: DeliveryVerificationService,
    private val compiler: DeliveryMissionCompiler,
    internal val now: () -> String = { java.time.Instant.now().toString() },
    private val decisions: HumanDecisionQueue
) {
    // Refreshes product truth for the whole board. It checks controls and READ authority, observes
    // cards and canonical main, saves both raw observations, rebuilds items against the stored
    // runtime state and replaces state.items. canonicalBaseSha and runOnceClaimed read the board
    // and source artifacts written here, so mission compilation fails with a state conflict until
    // reconcile has succeeded once.
    suspend fun reconcile(): List<DeliveryItem> {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        val cards = trello.currentCards()
        val source = github.sourceObservation()
        // Only a full 40-character lowercase hex value is accepted. An abbreviated or uppercase
        // value, or a missing key, makes requireNotNull throw IllegalArgumentException before
        // anything is saved, so a failed observation never overwrites the previous board snapshot.
        val mainSha = requireNotNull(source["mainSha"]?.takeIf { it.matches(Regex("[0-9a-f]{40}")) }) { "Canonical source truth is not available" }
        // The returned path of the board snapshot is kept so the final check can confirm that the
        // write reached the file system.
        val observed = store.saveArtifact("Reconciliation/current-board.json", deliveryJson.encodeToString(cards))
        store.saveArtifact("Reconciliation/current-source.json", deliveryJson.encodeToString(source))
        // The runtime state is read only after both artifacts are saved. The store.update that
        // follows replaces nothing but the item list, and leaves runs, decisions and operations as
        // they are at update time.
        val reconciledItems = reconcileItems(cards, mainSha, store.read())
        store.update { it.copy(items = reconciledItems) }
        store.saveArtifact("Reconciliation/latest.json", deliveryJson.encodeToString(reconciledItems))
        require(Files.isRegularFile(observed)) { "Reconciliation is not persistent" }
        return reconciledItems
    }

    // Builds per-item source observations and hands them, with the cards, the owned runs and the
    // current time, to ProductTruthService. Prior evidence comes from the intake for the given
    // main commit. Runs with a final commit then add IMPLEMENTED observations carrying the union
    // of prior and run evidence ids. The continuation and admission paths pass a state copy with
    // some runs removed, so those runs do not count.
    internal fun reconcileItems(
        cards: List<TrelloDeliveryCard>,
        mainSha: String,
        state: DeliveryRuntimeState
    ): List<DeliveryItem> {
        val intake = DeliveryPriorEvidenceIntake(config, store)
        val priorObservations = intake.observations(
            state.priorEvidence,
            cards,
            mainSha
        )
        // Runs that reached a final source commit count as implemented, merged with any prior evidence.
        val runObservations = state.runs
            .filter { it.sourceFinalSha != null }
            .associate { run ->
                run.mission.itemId to DeliverySourceObservation(
                    "IMPLEMENTED",
                    checkNotNull(run.sourceFinalSha),
                    (
                        priorObservations[run.mission.itemId]?.evidenceRefs.orEmpty() +
                            run.evidence.map { it.id }
                        ).distinct()
                )
            }
        // Map addition lets a run observation replace a prior-evidence one for the same item, and
        // associate keeps the last stored run per item, owned or not. Example: prior evidence
        // gives item A refs [e1], and a run for A has final commit c with evidence [e2, e1]; A is
        // then observed IMPLEMENTED at c with refs [e1, e2].
        return ProductTruthService(verification).reconcile(
            config,
            cards,
            priorObservations + runObservations,
            executionRuns(state),
            now()
        )
    }

    // Only runs that config.ownsExecution accepts count as this runtime's execution. The default
    // argument reads the store at call time, so callers that already hold a state snapshot pass it
    // to stay consistent with it.
    private fun executionRuns(state: DeliveryRuntimeState = store.read()) = state.runs.filter(config::ownsExecution)

    // Imports prior evidence in three phases: prepare against the observed board and main, observe
    // both again, then persist only if nothing moved. A card that vanished, appears twice, moved
    // to another board or has a different card hash aborts with a state conflict before persist is
    // called, and so does a new main commit.
    suspend fun intakePriorEvidence(relative: String): List<DeliveryPriorEvidenceReference> {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        val cards = trello.currentCards()
        val observation = github.sourceObservation()
        val mainSha = observation["mainSha"] ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical source truth is not available")
        val intake = DeliveryPriorEvidenceIntake(config, store)
        val prepared = intake.prepare(relative, cards, mainSha)
        // Re-read the board and main to make sure nothing changed while the evidence was prepared.
        val latestCards = trello.currentCards()
        prepared.forEach { source ->
            val latest = latestCards.singleOrNull { it.id == source.reference.cardId }
            if (latest == null || latest.boardId != config.boardId || ProductTruthService.cardHash(latest) != source.reference.cardHash) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical card changed during prior-evidence intake")
            }
        }
        val latestSource = github.sourceObservation()
        if (latestSource["mainSha"] != mainSha) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical main changed during prior-evidence intake")
        return intake.persist(prepared)
    }

    // Selects the next work item and compiles its mission without executing it. Items already
    // IN_PROGRESS in an owned run are passed to the selector as active, and null means the
    // selector found nothing. The base commit comes from the saved reconciliation source, so this
    // throws a state conflict when reconcile never stored one. The branch name depends only on
    // item id and card hash.
    fun plan(items: List<DeliveryItem> = store.read().items): DeliveryMission? {
        val state = store.controls()
        val active = executionRuns(state).filter { it.state == DeliveryState.IN_PROGRESS }.map { it.mission.itemId }.toSet()
        val selection = DeliveryWorkSelector().select(items, active) ?: return null
        return compiler.compile(selection, config, canonicalBaseSha(), DeliveryMissionCompiler.branchFor(selection.item.itemId, selection.item.cardHash))
    }

    // Processes at most one run under the process-wide runner lease; a null claim means another
    // runner holds it. use closes the lease even when runOnceClaimed throws, and the result is
    // null when nothing was selectable.
    suspend fun runOnce(excluded: Set<String> = emptySet()): DeliveryRun? {
        val runner = store.claimRunner() ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery runner owns the process lease")
        return runner.use { runOnceClaimed(excluded) }
    }
    // Resumes one run's stored Trello publication and nothing else. It needs the runner lease, the
    // UPDATE_TRELLO mandate, a run with this exact id (single throws otherwise) and a pending
    // publication. It then claims the item ticket and calls execute, which sees the pending
    // publication and only publishes.
    suspend fun retryPublication(runId: String): DeliveryRun {
        val runner = store.claimRunner() ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery runner owns the process lease")
        return runner.use {
            store.controls()
            config.authority.requireMandatedAction("UPDATE_TRELLO", config.authority.tenantId, config.authority.actorId)
            val run = store.read().runs.single { it.id == runId }
            val publication = checkNotNull(run.pendingTrelloPublication) { "Exact pending publication required" }
            // Covers a run parked for independent approval of its Trello update. The blocker must
            // name a stored decision for this run that matches the run's Trello action, using the
            // exact reason text that publishOrBlock keeps verbatim.
            val recoveringApprovalCheckpoint = run.state == DeliveryState.BLOCKED_HUMAN && store.read().decisions.any {
                it.runId == run.id && decisions.matchesTrelloAction(it, run) &&
                    run.blocker?.reason == "Independent approval required for UPDATE_TRELLO; decision=${it.id}"
            }
            // True when an earlier publishOrBlock attempt failed for this same publication. That
            // method prefixes the blocker with the publication's runInputHash, so a prefix
            // carrying another hash does not match.
            val incompleteAttempt = run.blocker?.reason?.startsWith("Trello publication ${publication.runInputHash} incomplete: ") == true
            // Resuming needs the frozen authority and either a delivery-failure publication or a
            // still-timely frozen checkpoint. It also needs one of three things: the run still has
            // exactly the state and blocker the publication recorded, a prior incomplete attempt,
            // or a pending approval. Example: a run whose blocker was later replaced by a
            // manual-control blocker matches none of the three and is refused.
            val resumable = run.mission.authority == config.authority &&
                (deliveryFailurePublication(run) || retryablePublicationCheckpoint(run)) &&
                ((run.state == publication.state && run.blocker == publication.blocker) || incompleteAttempt || recoveringApprovalCheckpoint)
            require(resumable) { "Failure publication recovery cannot resume source or override another blocker" }
            // The ticket is claimed only after every check passes, so a refused recovery never
            // holds the item lease; use releases it when execute returns or throws.
            val ticket = store.claimItem(run.mission.itemId)
                ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical ticket lease is already held")
            ticket.use { execute(run) }
        }
    }

    // A frozen checkpoint counts as retryable only inside its original time budget. Example:
    // budget 600000 ms and start 10:00:00Z. At 10:09:59Z elapsed is 599000 and the checkpoint
    // qualifies; at 10:10:00Z elapsed is 600000, outside 0 until 600000. A start later than now
    // gives a negative elapsed, which is also refused.
    private fun retryablePublicationCheckpoint(run: DeliveryRun): Boolean {
        val elapsed = Duration.between(Instant.parse(run.startedAt), Instant.parse(now())).toMillis()
        return frozenRetryablePublicationCheckpoint(run) && elapsed in 0 until run.mission.contract.budget.timeBudgetMs
    }

    // A run frozen before commit by an incomplete, still retryable Trello publication for its own card.
    private fun frozenRetryablePublicationCheckpoint(run: DeliveryRun): Boolean {
        // Runs without a pending publication are never checkpoints. The runInputHash comparison
        // recomputes the hash of the run as rendered through this publication, so a publication
        // recorded against other run content fails. repairCount from 1 to retryLimit means at
        // least one repair was made without passing the budget. The step, commit and pull request
        // checks mean nothing was committed or opened.
        val publication = run.pendingTrelloPublication ?: return false
        return run.mission.authority == config.authority && run.state == DeliveryState.BLOCKED_EXTERNAL &&
            run.blocker?.type == DeliveryState.BLOCKED_EXTERNAL &&
            run.blocker?.reason?.startsWith("Trello publication ${publication.runInputHash} incomplete: ") == true &&
            (publication.state == DeliveryState.FAILED_RETRYABLE) &&
            publication.blocker?.type == DeliveryState.FAILED_RETRYABLE && publication.blocker?.retryable == true &&
            publication.cardId == run.mission.cardId && publication.runInputHash == deliveryTrelloRunHash(deliveryTrelloRun(run, publication)) &&
            run.currentStep.ordinal < DeliveryStep.COMMIT.ordinal && run.sourceFinalSha == null && run.pullRequest == null &&
            run.repairCount in 1..run.mission.contract.budget.retryLimit
    }

    // Holds the run exactly as it was when found expired. Its presence marks the run for
    // retirement in releaseExpiredPublicationClaims and runOnceClaimed, and
    // completedExpiredPublicationOriginal decodes it to verify a later continuation.
    private fun expiredPublicationRef(run: DeliveryRun): String = "Runs/${run.id}/expired-unimplemented-publication.json"

    // Deterministic given the original and updatedAt. Callers can therefore rebuild the expected
    // retired form of a stored run by passing its own updatedAt, then compare the two for
    // equality. Claims and the pending publication are dropped, and the blocker is not retryable.
    private fun expiredPublicationRun(original: DeliveryRun, updatedAt: String): DeliveryRun = original.copy(
        state = DeliveryState.BLOCKED_INTERNAL,
        claimIds = emptyList(),
        updatedAt = updatedAt,
        blocker = DeliveryBlocker(
            DeliveryState.BLOCKED_INTERNAL,
            "Unimplemented pending publication exceeded its original source deadline",
            retryable = false
        ),
        pendingTrelloPublication = null
    )

    /**
     * Retires every recorded expired publication once: the run is blocked internally without its
     * claims, its checkout is released, and the release is recorded against the original's hash.
     */
    private fun releaseExpiredPublicationClaims() {
        store.read().runs.filter { store.artifactExists(expiredPublicationRef(it)) }.forEach { run ->
            val completed = "Runs/${run.id}/expired-publication-claims-released.json"
            // The completion marker makes the loop idempotent: a run whose marker exists is
            // skipped, so a later call neither releases its checkout again nor rewrites the run.
            if (store.artifactExists(completed)) return@forEach
            val original = store.readArtifact(expiredPublicationRef(run))
            val origin = deliveryJson.decodeFromString(DeliveryRun.serializer(), original)
            // A crash after the run was retired but before the record leaves the retired run; it
            // is accepted only in exactly that form.
            if (run == origin) {
                // The checkout is released before the retired run is saved. A crash between the
                // two leaves the stored run equal to the original, so the next call takes this
                // branch again and repeats both.
                repository.release(origin)
                store.saveRun(expiredPublicationRun(origin, now()))
            } else {
                // appliedDecisionIds is taken from the stored run because decisions may be
                // recorded on it after retirement. Every other field, including claimIds and
                // blocker, must equal the retired form rebuilt with the stored updatedAt.
                require(run == expiredPublicationRun(origin, run.updatedAt).copy(appliedDecisionIds = run.appliedDecisionIds)) {
                    "Expired publication changed before its claims were released"
                }
            }
            // Written last, after the run is in its retired form. The text binds the run id and
            // the hash of the exact original artifact text, and
            // completedExpiredPublicationOriginal compares the stored marker with this same
            // encoding.
            store.saveArtifact(
                completed,
                deliveryJson.encodeToString(
                    MapSerializer(String.serializer(), String.serializer()),
                    mapOf("runId" to run.id, "originalHash" to deliveryHash(original)),
                ),
            )
        }
    }

    /** Retries one pristine admission under the item ticket and the repository lease. */
    private suspend fun retryAdmissionClaimed(runId: String, checkoutLease: DeliveryCheckoutLease?): DeliveryRun {
        // Controls, IMPLEMENT authority and the admission-retry rules are checked before the
        // ticket is claimed, so an ineligible run fails without taking any lease. The repository
        // lease is then taken inside the ticket, so both are held while the retry action runs.
        store.controls()
        config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
        val run = store.read().runs.single { it.id == runId }
        requireAdmissionRetry(run)
        val ticket = store.claimItem(run.mission.itemId)
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical ticket lease is already held")
        return ticket.use { withRepositoryLease(checkoutLease) { RetryAdmissionClaimedAction(this, run, runId).invoke() } }
    }

    // Returns the run as it was before expiry, once the recorded claim cleanup matches it exactly.
    private fun completedExpiredPublicationOriginal(run: DeliveryRun): DeliveryRun? {
        val ref = expiredPublicationRef(run)
        val completed = "Runs/${run.id}/expired-publication-claims-released.json"
        // Returns null, not an error, when the run is not in the retired form or either artifact
        // is missing. Once both artifacts exist, anything short of an exact match throws.
        if (run.state != DeliveryState.BLOCKED_INTERNAL || run.blocker?.reason != "Unimplemented pending publication exceeded its original source deadline" ||
            !store.artifactExists(ref) || !store.artifactExists(completed)) return null
        val original = store.readArtifact(ref)
        val origin = deliveryJson.decodeFromString(DeliveryRun.serializer(), original)
        // The original must have been a frozen retryable checkpoint that changed no paths and
        // recorded no test receipts. The stored run must be its retired form apart from applied
        // decisions, and the marker must hash this exact original text.
        val exact = origin.id == run.id && frozenRetryablePublicationCheckpoint(origin) &&
            origin.changedPaths.isEmpty() && origin.testReceipts.isEmpty() &&
            run == expiredPublicationRun(origin, run.updatedAt).copy(appliedDecisionIds = run.appliedDecisionIds) &&
            store.readArtifact(completed) == deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf("runId" to run.id, "originalHash" to deliveryHash(original))
            )
        require(exact) { "Continuation requires the exact completed unimplemented publication cleanup" }
        return origin
    }

    /**
     * Continues a predecessor run: checks the stored request, reconciles items against current truth,
     * compiles a fresh continuation run and executes it under the repository lease.
     */
    private suspend fun continueAdmissionClaimed(
        runId: String,
        requestRef: String,
        checkoutLease: DeliveryCheckoutLease?
    ): DeliveryRun = run {
        store.controls()
        config.authority.requireAction(
            "IMPLEMENT",
            config.authority.tenantId,
            config.authority.actorId
        )
        val request = deliveryJson.decodeFromString<DeliveryAdmissionContinuationRequest>(
            store.readArtifact(requestRef)
        )
        // The hash is taken over the request as re-encoded by deliveryJson, not over the stored
        // text. It becomes the continuation's continuationRequestHash, the branch suffix, an input
        // to the mission id and part of the operation key, which ties all of them to one request.
        val requestHash = deliveryHash(deliveryJson.encodeToString(request))
        val predecessor = store.read().runs.singleOrNull { it.id == runId } ?: throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Continuation requires one exact existing predecessor"
        )
        requireContinuationRequest(predecessor, request)
        // A continuation that already exists for this predecessor is returned unchanged, without
        // being executed, when it carries the same request hash, so repeating the same request
        // adds nothing. A different hash is a conflict.
        store.read().runs.singleOrNull { it.continuationOf == runId }?.let { existing ->
            if (existing.continuationRequestHash != requestHash) {
                throw DeliveryGate(
                    DeliveryState.STATE_CONFLICT,
                    "A predecessor already has a differently authorised continuation"
                )
            }
            existing
        } ?: run {
            // Exclusivity is checked here, again inside the leases and a third time inside the
            // final store.update, because other runners can change state between these reads.
            // Worker recovery runs for every stored run before the ticket is claimed.
            requireExclusiveAdmission(store.read(), runId)
            store.read().runs.forEach(workers::recover)
            val ticket = store.claimItem(predecessor.mission.itemId) ?: throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Canonical ticket lease is already held"
            )
            ticket.use {
                withRepositoryLease(checkoutLease) {
                    // Board and main are observed fresh inside both leases rather than read from
                    // the reconciliation artifacts, so the continuation compiles against current
                    // truth.
                    val cards = trello.currentCards()
                    val observation = github.sourceObservation()
                    val mainSha =
                        observation["mainSha"] ?: throw DeliveryGate(
                            DeliveryState.STATE_CONFLICT,
                            "Continuation requires current canonical main truth"
                        )
                    store.controls()
                    val state = store.read()
                    requireExclusiveAdmission(state, runId)
                    val current = state.runs.single { it.id == runId }
                    // After the fresh observations, the predecessor must still equal the copy
                    // validated at the start, no continuation may have appeared, and the
                    // authorisation artifact must still hash to the requested value. Any change
                    // aborts before restoration or compilation.
                    if (current != predecessor ||
                        state.runs.any { it.continuationOf == runId } ||
                        deliveryHash(store.readArtifact(request.authorisationRef)) !=
                        request.authorisationSha256
                    ) {
                        throw DeliveryGate(
                            DeliveryState.STATE_CONFLICT,
                            "Continuation inputs changed during current truth reconciliation"
                        )
                    }
                    // A tested context refusal first has its owned source returned to baseline,
                    // with its original run archived and the restore recorded as an operation.
                    if (DeliveryWorkerRuntime.isTestedContextRefusal(predecessor)) {
                        restoreTestedContinuationSource(predecessor, requestHash)
                    }
                    // Runs from the predecessor's admission history are left out of the reconciliation.
                    val start = admissionHistoryIds(state, predecessor)
                    val retained = state.runs.filterNot { it.id in start }
                    // Reconciling without the history runs means their states and final commits do
                    // not feed the item, so the item is judged only by the cards, prior evidence
                    // and the other runs.
                    val items = reconcileItems(cards, mainSha, state.copy(runs = retained))
                    val item = items.singleOrNull {
                        it.itemId == predecessor.mission.itemId
                    }?.takeIf {
                        // The reconciled item must keep the predecessor's card and be executable
                        // now. A missing item, another card or a non-executable item ends with a
                        // state conflict.
                        it.cardId == predecessor.mission.cardId && it.executableNow
                    } ?: throw DeliveryGate(
                        DeliveryState.STATE_CONFLICT,
                        "Continuation requires the same currently executable canonical item"
                    )
                    // The selector sees only this item and no active set, so null here means
                    // current product truth does not admit it.
                    val selected =
                        DeliveryWorkSelector().select(listOf(item))
                            ?: throw DeliveryGate(
                                DeliveryState.STATE_CONFLICT,
                                "Current product truth did not admit the continuation"
                            )
                    // The ordinary branch name gets a suffix made of the first 12 request-hash
                    // characters. The continuation branch therefore differs from the ordinary
                    // branch for the same item and card hash, and two different requests get
                    // different branches.
                    val compiled =
                        compiler.compile(
                            selected,
                            config,
                            mainSha,
                            DeliveryMissionCompiler.branchFor(item.itemId, item.cardHash) +
                                "-recovery-" + requestHash.take(12)
                        )
                    // Both identifiers are derived from the predecessor id, the request hash and
                    // the compiled mission id, and the run id is taken from the mission id in
                    // turn. The store.update below refuses when either identifier already exists.
                    val mission =
                        compiled.copy(
                            id = "delivery-mission-continuation-" +
                                deliveryHash(
                                    "$runId:$requestHash:${compiled.id}"
                                ).take(24),
                            plan =
                                compiled.plan.copy(
                                    selectionReason =
                                        compiled.plan.selectionReason +
                                            "; authorised continuation of $runId"
                                )
                        )
                    val admittedAt = now()
                    val continuation =
                        DeliveryRun(
                            id =
                                "delivery-run-" + deliveryHash(mission.id)
                                    .take(28),
                            mission = mission,
                            startedAt = admittedAt,
                            updatedAt = admittedAt,
                            continuationOf = runId,
                            continuationRequestHash = requestHash
                        )
                    // The key uses the same admission-continuation prefix, predecessor id and
                    // request hash that admissionHistoryIds reconstructs. This record is what
                    // later lets the continuation's history be accepted.
                    val operation =
                        DeliveryOperation(
                            key = "admission-continuation:$runId:$requestHash",
                            runId = continuation.id,
                            step = DeliveryStep.DISCOVER,
                            requestHash = requestHash,
                            status = "ADMITTED_NEW_CONTINUATION",
                            receipt =
                                "Predecessor retained unchanged; fresh canonical truth " +
                                    "and a distinct bounded execution identity compiled"
                        )
                    // Every condition is checked again inside the update, so the continuation, its
                    // operation and the new items are written in one update only if nothing
                    // changed since the reads above.
                    store.update {
                        val fresh = it.runs.single { run -> run.id == runId }
                        require(
                            fresh == predecessor &&
                                it.runs.none { run ->
                                    run.id == continuation.id || run.continuationOf == runId
                                } &&
                                it.operations.none { stored ->
                                    stored.key == operation.key
                                }
                        ) { "Continuation identity changed before admission" }
                        requireExclusiveAdmission(it, runId)
                        it.copy(
                            items = items,
                            runs = it.runs + continuation,
                            operations = it.operations + operation
                        )
                    }
                    // execute runs while both the item ticket and the repository lease are held.
                    execute(continuation)
                }
            }
        }
    }

    // Validates a continuation request against its predecessor in order. The predecessor must be a
    // read-only admission source. The request must name it, the configured operator, the hash of
    // its frozen mission and the current hash of the authorisation artifact, or the result is
    // BLOCKED_HUMAN. Authority, intent and contract must be unchanged, and the time budget spent.
    // Example: budget 3600000 ms with 3599999 elapsed is refused; 3600000 passes.
    private fun requireContinuationRequest(
        predecessor: DeliveryRun,
        request: DeliveryAdmissionContinuationRequest
    ) {
        requireReadOnlyAdmissionSource(predecessor)
        val authorisationRef = request.authorisationRef
        if (request.predecessorRunId != predecessor.id ||
            request.operatorId != config.authority.operatorId ||
            request.predecessorMissionHash != deliveryHash(deliveryJson.encodeToString(predecessor.mission)) ||
            deliveryHash(store.readArtifact(authorisationRef)) != request.authorisationSha256
        ) throw DeliveryGate(
            DeliveryState.BLOCKED_HUMAN,
            "Continuation request does not bind the operator, authorisation and frozen predecessor"
        )
        // Only a pristine admission may differ from the active contract in expectedCardHash alone;
        // any other predecessor needs an identical contract.
        requireFrozenAdmission(predecessor, allowCardHashReconciliation = pristineAdmission(predecessor))
        val elapsed = Duration.between(Instant.parse(predecessor.startedAt), Instant.parse(now())).toMillis()
        if (elapsed < predecessor.mission.contract.budget.timeBudgetMs) throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "An unexpired admission must retain its original budget through retry-admission"
        )
    }

    // Returns normally only when the predecessor matches a recognised refusal shape and passes
    // that shape's verification calls; otherwise it throws. Preserved pre-execution failures under
    // an operation policy and tested context refusals have their own worker and repository checks.
    // A pristine admission needs no check. Every other case must match one of the bounded shapes
    // below.
    private fun requireReadOnlyAdmissionSource(predecessor: DeliveryRun) {
        if (config.operationPolicy != null && config.ownsExecution(predecessor) &&
            DeliveryWorkerRuntime.isPreservedPreExecutionFailure(predecessor)
        ) {
            repository.verifyPreservedFailureRecovery(predecessor)
            workers.verifyPreservedFailureRecovery(predecessor)
            return
        }
        if (DeliveryWorkerRuntime.isTestedContextRefusal(predecessor)) {
            workers.verifyTestedRecovery(predecessor)
            repository.verifyTestedRecovery(predecessor)
            return
        }
        if (!pristineAdmission(predecessor)) {
            val completedExpiredPublication = completedExpiredPublicationOriginal(predecessor)
            // These prefixes are the ones propose writes for an ARCHITECT verdict that is BLOCKED
            // or not APPROVE. The proposal-failure prefix is matched as stored text.
            val architectRefusal = predecessor.blocker?.type == DeliveryState.BLOCKED_INTERNAL &&
                predecessor.blocker.reason.startsWith("ARCHITECT cannot satisfy frozen acceptance:")
            val architectRevision = predecessor.blocker?.type == DeliveryState.FAILED_RETRYABLE &&
                predecessor.blocker.reason.startsWith("ARCHITECT requested a bounded revision:")
            val proposalFailure = predecessor.blocker?.type == DeliveryState.FAILED_RETRYABLE &&
                predecessor.blocker.reason.startsWith("Canonical delivery proposal execution failed:")
            // A proposal failure that reserved worker capacity but recorded no worker run and no
            // artifact.
            val durableProposalFailure = proposalFailure &&
                predecessor.workerArtifacts.isEmpty() && predecessor.workerRunIds.isEmpty() &&
                predecessor.workerReservations.isNotEmpty()
            // A proposal failure at IMPLEMENT after DISCOVER and ARCHITECT completed. The repair
            // budget must be used up, with only the ARCHITECT artifact and exactly one worker run.
            val bounceBackProposalFailure = proposalFailure &&
                predecessor.currentStep == DeliveryStep.IMPLEMENT &&
                predecessor.completedSteps == setOf(DeliveryStep.DISCOVER, DeliveryStep.ARCHITECT) &&
                predecessor.repairCount == predecessor.mission.contract.budget.retryLimit &&
                predecessor.workerArtifacts.keys == setOf("ARCHITECT") &&
                predecessor.workerRunIds.size == 1 && predecessor.workerReservations.isNotEmpty()
            val restoredContextRefusal = DeliveryWorkerRuntime.isRestoredContextRefusal(predecessor)
            val uninvokedContextRefusal = DeliveryWorkerRuntime.isUninvokedContextRefusal(predecessor)
            val restoredCompilerRefusal = DeliveryWorkerRuntime.isRestoredCompilerRefusal(predecessor)
            val restoredExecutionFailure = DeliveryWorkerRuntime.isRestoredFailedExecution(predecessor)
            val unimplementedBuilderVerdictRefusal =
                DeliveryWorkerRuntime.isUnimplementedBuilderVerdictRefusal(predecessor)
            // A BUILD-stage admission rejection as thrown by execute, after the full retry budget
            // and once DISCOVER, ARCHITECT and IMPLEMENT completed. It needs at least one changed
            // path, all inside the frozen scope, and exactly the ARCHITECT, BUILDER and
            // EVIDENCE_REVIEWER artifacts.
            val durableAdmissionFailure = predecessor.currentStep == DeliveryStep.BUILD &&
                predecessor.blocker?.let { it.type == DeliveryState.FAILED_RETRYABLE &&
                    it.reason.startsWith("Independent pre-execution source admission failed") } == true &&
                (predecessor.repairCount == predecessor.mission.contract.budget.retryLimit) &&
                predecessor.completedSteps == setOf(
                    DeliveryStep.DISCOVER,
                    DeliveryStep.ARCHITECT,
                    DeliveryStep.IMPLEMENT
                ) &&
                predecessor.changedPaths.isNotEmpty() &&
                predecessor.changedPaths.all(predecessor.mission.contract.scopePaths::contains) &&
                predecessor.workerArtifacts.keys == setOf("ARCHITECT", "BUILDER", "EVIDENCE_REVIEWER")
            // Restored proposals are exempt from the rules below that require no changed paths and
            // an ARCHITECT-only artifact. They are the DeliveryWorkerRuntime restored-shape
            // checks, a completed expired publication and a durable admission failure.
            val restoredProposal = completedExpiredPublication != null || restoredContextRefusal ||
                restoredCompilerRefusal || restoredExecutionFailure ||
                DeliveryWorkerRuntime.isRestoredBuilderProposalRefusal(predecessor) ||
                DeliveryWorkerRuntime.isRestoredBuilderVerdictRefusal(predecessor) ||
                durableAdmissionFailure
            // Refusals at the ARCHITECT step after only DISCOVER completed.
            val preBuilderGate = predecessor.currentStep == DeliveryStep.ARCHITECT &&
                predecessor.completedSteps == setOf(DeliveryStep.DISCOVER) &&
                (architectRefusal || architectRevision || durableProposalFailure || uninvokedContextRefusal)
            // Outside restored proposals and unimplemented verdict refusals, only the
            // ARCHITECT artifact may have been recorded.
            if ((predecessor.state == DeliveryState.BLOCKED_INTERNAL || restoredContextRefusal ||
                    uninvokedContextRefusal) &&
                (preBuilderGate || bounceBackProposalFailure || restoredProposal ||
                    unimplementedBuilderVerdictRefusal) &&
                (restoredProposal || unimplementedBuilderVerdictRefusal ||
                    predecessor.workerArtifacts.keys.all { it == "ARCHITECT" }) &&
                (restoredProposal || predecessor.changedPaths.isEmpty()) &&
                predecessor.sourceFinalSha == null && predecessor.pullRequest == null &&
                predecessor.ciState == "NOT_SUBMITTED" && predecessor.ciRuns.isEmpty() &&
                (restoredExecutionFailure ||
                    predecessor.testReceipts.isEmpty() && predecessor.testedSnapshotHash == null) &&
                !predecessor.independentReviewApproved && predecessor.evidence.isEmpty() &&
                predecessor.acceptance.isEmpty() && predecessor.pendingTrelloPublication == null &&
                predecessor.appliedDecisionIds.isEmpty() && !predecessor.commitFromFrozenIndex
            ) {
                // A completed expired publication is verified against the original run decoded
                // from the expiry record, not against the retired run. Unimplemented verdict
                // refusals use the same unimplemented check on the predecessor, and every other
                // shape uses the read-only check.
                if (completedExpiredPublication != null) workers.verifyUnimplementedRecovery(completedExpiredPublication)
                else if (unimplementedBuilderVerdictRefusal) workers.verifyUnimplementedRecovery(predecessor)
                else workers.verifyReadOnlyRecovery(predecessor)
                repository.verifyReadOnlyRecovery(predecessor)
                return
            }
            // Any predecessor that no earlier branch handled and that fails the shape check ends
            // here, for example one with a final commit or a pull request.
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Only a pristine, read-only pre-source or verified baseline-restored bounded proposal refusal can continue"
            )
        }
    }

    // Returns a tested context refusal's owned source to its baseline before a continuation
    // starts. The predecessor is archived once, and the operation is recorded as started before
    // the repository is touched. After the rollback the source is verified again and the operation
    // is marked completed. A rerun with the same predecessor and request accepts the existing
    // archive and operation, then repeats the restore.
    private fun restoreTestedContinuationSource(
        predecessor: DeliveryRun,
        requestHash: String
    ) {
        requireFrozenAdmission(predecessor)
        workers.verifyTestedRecovery(predecessor)
        repository.verifyTestedRecovery(predecessor)
        val key = "tested-context-restore:${predecessor.id}:$requestHash"
        val archive = "Runs/${predecessor.id}/tested-context-restoration-original.json"
        val original = deliveryJson.encodeToString(predecessor)
        // The archive is write-once: a rerun may only find the identical encoding of the same
        // predecessor, so a predecessor that changed since the first attempt cannot replace it.
        require(!store.artifactExists(archive) || store.readArtifact(archive) == original) {
            "Tested restoration cannot replace the original failed run"
        }
        if (!store.artifactExists(archive)) store.saveArtifact(archive, original)
        val operation = DeliveryOperation(
            key, predecessor.id, DeliveryStep.TEST, requestHash,
            "RESTORATION_STARTED",
            "Original successful tests retained as historical evidence; only owned source may return to its absent baseline"
        )
        // Record the restoration start before the source is restored.
        store.update { state -> restoreTestedContinuationFromPredecessor(predecessor, requestHash, operation, key, state) }
        // workers::rollback is handed to the repository restore. The started operation is already
        // stored, so a crash here leaves a RESTORATION_STARTED record that a rerun accepts.
        repository.restoreTestedSource(predecessor, workers::rollback)
        workers.verifyTestedRecovery(predecessor)
        repository.verifyReadOnlyRecovery(predecessor)
        // Marking the operation completed requires the stored predecessor to still equal the copy
        // checked at the start.
        store.update { state -> restoreTestedContinuationOperationCompleted(predecessor, key, state) }
    }

    // Every retired predecessor must itself prove expiry plus read-only/pre-build cleanup.
    internal fun admissionHistoryIds(state: DeliveryRuntimeState, run: DeliveryRun): Set<String> {
        // Walks continuationOf links from the given run back to the first admission and returns
        // every id on the way, starting with the given run. Example: C continues B and B continues
        // A, so the result is {C, B, A}. B and A must each be expired, read-only and frozen, with
        // the same item and card as C. A run with no continuationOf yields only its own id.
        val visited = linkedSetOf(run.id)
        var current = run
        while (true) {
            val predecessorId = current.continuationOf ?: return visited
            val predecessor = state.runs.singleOrNull { it.id == predecessorId }
                ?: throw DeliveryGate(
                    DeliveryState.STATE_CONFLICT,
                    "Continuation history has no exact canonical predecessor"
                )
            // The same key that continueAdmissionClaimed records, built from the predecessor id
            // and the child's request hash. The operation must belong to the child run at DISCOVER
            // with status ADMITTED_NEW_CONTINUATION.
            val reservation = "admission-continuation:${predecessorId}:${current.continuationRequestHash}"
            val operation = state.operations.singleOrNull {
                it.key == reservation && it.runId == current.id &&
                    it.step == DeliveryStep.DISCOVER &&
                    it.requestHash == current.continuationRequestHash &&
                    it.status == "ADMITTED_NEW_CONTINUATION"
            }
            // visited.add is evaluated first, so reaching an id already on the path stops the walk
            // as a cycle. Item and card are compared with the starting run, not only with the
            // previous link.
            if (!(visited.add(predecessor.id) && current.continuationRequestHash != null &&
                    operation != null &&
                    predecessor.mission.itemId == run.mission.itemId &&
                    predecessor.mission.cardId == run.mission.cardId)
            ) throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Continuation history is cyclic, unaudited or belongs to another canonical item"
            )
            requireFrozenAdmission(predecessor, pristineAdmission(predecessor))
            requireReadOnlyAdmissionSource(predecessor)
            // Every predecessor's time budget must already be spent.
            val predecessorSpent = Duration.between(
                Instant.parse(predecessor.startedAt),
                Instant.parse(now())
            ).toMillis() >= predecessor.mission.contract.budget.timeBudgetMs
            if (!predecessorSpent) throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Continuation history cannot retire an unexpired predecessor"
            )
            current = predecessor
        }
    }

    // Maps each predecessor run id to the artifact ref of its authorised continuation request.
    private fun continuationRequests(refs: List<String>): Map<String, String> {
        if (refs.isEmpty()) return emptyMap()
        store.controls()
        config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
        // At most one request per configured contract, with no repeated refs. Example: two
        // contracts with refs [r1, r2, r1] fail both the size test and the distinctness test.
        require(refs.size <= config.contracts.size && refs.distinct().size == refs.size) {
            "Continuation requests must be a bounded unique subset of configured items"
        }
        val state = store.read()
        val requests = refs.associate { ref ->
            val request = deliveryJson.decodeFromString(
                DeliveryAdmissionContinuationRequest.serializer(),
                store.readArtifact(ref),
            )
            val predecessor = state.runs.singleOrNull { it.id == request.predecessorRunId }
                ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Continuation requires one exact existing predecessor")
            requireContinuationRequest(predecessor, request)
            val existing = state.runs.singleOrNull { it.continuationOf == predecessor.id }
            // An existing continuation is compared by the hash of the request encoded with its
            // explicit serializer. A different hash means the predecessor was already continued
            // under another authorisation.
            if (existing != null && existing.continuationRequestHash !=
                deliveryHash(deliveryJson.encodeToString(DeliveryAdmissionContinuationRequest.serializer(), request))
            ) {
                throw DeliveryGate(
                    DeliveryState.STATE_CONFLICT,
                    "A predecessor already has a differently authorised continuation",
                )
            }
            predecessor.id to ref
        }
        // associate keeps one entry per predecessor id, so two refs naming the same predecessor
        // shrink the map. The item-id check also refuses two predecessors of the same canonical
        // item. Example: r1 and r2 both continue run P, giving a map of size 1 for two refs, which
        // fails.
        require(
            requests.size == refs.size &&
                requests.keys.map { id -> state.runs.single { it.id == id }.mission.itemId }.distinct().size == refs.size,
        ) {
            "Continuation requests cannot alias a predecessor or canonical item"
        }
        return requests
    }

    // Refuses admission while another run is still active before reaching CI.
    internal fun requireExclusiveAdmission(state: DeliveryRuntimeState, runId: String) {
        // Any run other than runId that is IN_PROGRESS or FAILED_RETRYABLE before the CI step
        // blocks admission, including runs this configuration does not own. Example: another run
        // FAILED_RETRYABLE at BUILD blocks admission; one IN_PROGRESS at CI does not.
        if (state.runs.any {
                it.id != runId &&
                    it.state in setOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE) &&
                    it.currentStep.ordinal < DeliveryStep.CI.ordinal
            }
        ) {
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Another frozen source mission must finish before admission retry",
            )
        }
    }

    // A pristine, frozen admission may be retried only while attempt, repairCount and elapsed time
    // are all strictly below their budgets. Example: retryLimit 3 with attempt 2, repairCount 0
    // and 1000 ms elapsed of a 60000 ms budget passes. Attempt 3 is refused as BLOCKED_INTERNAL,
    // and a start in the future is a state conflict.
    internal fun requireAdmissionRetry(run: DeliveryRun) {
        requirePristineAdmission(run)
        requireFrozenAdmission(run)
        val budget = run.mission.contract.budget
        val elapsed = Duration.between(Instant.parse(run.startedAt), Instant.parse(now())).toMillis()
        if (elapsed < 0L) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Frozen admission start time is in the future")
        }
        if (run.attempt < budget.retryLimit && run.repairCount < budget.retryLimit && elapsed < budget.timeBudgetMs) {
            return
        }
        throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "Admission retry cannot renew an exhausted frozen retry or time budget",
        )
    }

    private fun requirePristineAdmission(run: DeliveryRun) {
        if (!pristineAdmission(run)) {
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Only a pristine pre-worker source admission refusal can be retried",
            )
        }
    }

    // True only for a refused admission that never progressed past discovery or recorded any work.
    private fun pristineAdmission(run: DeliveryRun): Boolean {
        // Admission refusals are STATE_CONFLICT or BLOCKED_INTERNAL runs. Under an operation
        // policy, an owned BLOCKED_EXTERNAL run also counts, but only with exactly this
        // unbound-worktree reason.
        val admittedState = run.state in setOf(DeliveryState.STATE_CONFLICT, DeliveryState.BLOCKED_INTERNAL) ||
            config.operationPolicy != null && config.ownsExecution(run) &&
            run.state == DeliveryState.BLOCKED_EXTERNAL &&
            run.blocker?.reason == "Canonical main object read failed: UNBOUND_WORKTREE: unknown repository, mission or worktree"
        // The blocker type must equal the run's state. Every record of work (steps, workers,
        // paths, claims, commit, pull request, CI, tests, reviews, evidence, publication,
        // decisions, tokens and cash) must be empty, zero or null. attempt and repairCount only
        // need to be non-negative.
        return admittedState &&
            run.blocker?.type == run.state &&
            run.currentStep == DeliveryStep.DISCOVER &&
            run.completedSteps.isEmpty() &&
            run.workerRunIds.isEmpty() &&
            run.workerArtifacts.isEmpty() &&
            run.workerReservations.isEmpty() &&
            run.observedWorkerUsage.isEmpty() &&
            run.changedPaths.isEmpty() &&
            run.claimIds.isEmpty() &&
            run.sourceFinalSha == null &&
            run.pullRequest == null &&
            run.ciRuns.isEmpty() &&
            run.ciState == "NOT_SUBMITTED" &&
            run.testReceipts.isEmpty() &&
            run.testedSnapshotHash == null &&
            !run.independentReviewApproved &&
            run.evidence.isEmpty() &&
            run.acceptance.isEmpty() &&
            run.pendingTrelloPublication == null &&
            run.appliedDecisionIds.isEmpty() &&
            run.attempt >= 0 &&
            run.repairCount >= 0 &&
            run.inputTokenUpperBoundReserved == 0L &&
            run.outputTokenUpperBoundReserved == 0L &&
            run.actualInputTokens == 0L &&
            run.actualOutputTokens == 0L &&
            run.actualCashUsd == null &&
            !run.commitFromFrozenIndex
    }

    // The frozen authority and intent must equal the configuration's. The frozen contract must
    // equal the active one or, with allowCardHashReconciliation, equal it once the frozen
    // expectedCardHash is copied in. An item with no active contract never passes, because both
    // comparisons then see null.
    private fun requireFrozenAdmission(run: DeliveryRun, allowCardHashReconciliation: Boolean = false) {
        val current = config.activeContract(run.mission.itemId)
        val unchangedContract = current == run.mission.contract ||
            allowCardHashReconciliation &&
            current?.copy(expectedCardHash = run.mission.contract.expectedCardHash) == run.mission.contract
        if (run.mission.authority == config.authority && run.mission.intent == config.intent && unchangedContract) {
            return
        }
        throw DeliveryGate(
            DeliveryState.BLOCKED_HUMAN,
            "Admission retry cannot replace frozen authority, intent or contract",
        )
    }

    // Chooses and executes at most one run. With no active source work, a tested continuation
    // without a child goes first. Next, expired publication checkpoints are recorded and retired.
    // After decisions are applied, the order is: pending publication, active source work, a
    // continuation or pristine admission retry for the selected item, a newly selected item, then
    // CI follow-up. Returns null only when none of these exists.
    private suspend fun runOnceClaimed(
        excluded: Set<String>,
        retryPristineAdmissions: Boolean = false,
        continuations: Map<String, String> = emptyMap(),
        checkoutLease: DeliveryCheckoutLease? = null,
    ): DeliveryRun? {
        // A checkout lease passed in must still be held for the configured repository before
        // anything else happens.
        checkoutLease?.requireHeld(config.repositoryName)
        store.controls()
        // Worker recovery runs for every stored run, owned or not, before the state used below is
        // read.
        store.read().runs.forEach(workers::recover)
        val recoverable = store.read()
        if (recoverable.runs.none { it.state in setOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE) && it.currentStep.ordinal < DeliveryStep.CI.ordinal }) {
            // Without active source work, a tested continuation that has no child yet is resumed first.
            recoverable.runs.lastOrNull { it.id in continuations && it.mission.itemId !in excluded && DeliveryWorkerRuntime.isTestedContextRefusal(it) && recoverable.runs.none { child -> child.continuationOf == it.id } }?.let {
                // Returns at once, so the rest of this pass is skipped.
                return continueAdmissionClaimed(it.id, continuations.getValue(it.id), checkoutLease)
            }
        }
        // The repository lease is taken only when some run carries an expiry record. The release
        // step itself skips runs already marked completed.
        if (store.read().runs.any { store.artifactExists(expiredPublicationRef(it)) }) {
            withRepositoryLease(checkoutLease) { releaseExpiredPublicationClaims() }
        }
        // An owned frozen checkpoint that changed no paths, recorded no test receipts and spent
        // its time budget is retired instead of retried. Example: with a 600000 ms budget and a
        // start at 10:00:00Z, it is retired from 10:10:00Z on.
        executionRuns().lastOrNull {
            frozenRetryablePublicationCheckpoint(it)&&it.changedPaths.isEmpty()&&it.testReceipts.isEmpty()&&Duration.between(Instant.parse(it.startedAt),Instant.parse(now())).toMillis()>=it.mission.contract.budget.timeBudgetMs
        }?.let { expired->
            // The expired run is recorded once; an existing record must match it exactly.
            return withRepositoryLease(checkoutLease){
                // The checkout must still be stable before the run is written as its expiry
                // record; an existing record with other text makes require throw.
                repository.assertStable(expired)
                val reference = expiredPublicationRef(expired)
                val text = deliveryJson.encodeToString(expired)
                require(!store.artifactExists(reference) || store.readArtifact(reference) == text)
                store.saveArtifact(reference, text)
                releaseExpiredPublicationClaims()
                // Returns the retired run as now stored, so this pass executes nothing else.
                store.read().runs.single{it.id==expired.id}
            }
        }
        // Decisions are applied before the state snapshot is read, so an approval that reopened a
        // run to IN_PROGRESS is picked up below in the same pass.
        applyDecisions()
        val state = store.read()
        // A publication resumes when its run is IN_PROGRESS or is a checkpoint still inside its
        // time budget. publicationPending and ciPending skip excluded items; activeSource does not
        // consult excluded.
        val publicationPending = executionRuns(state).lastOrNull {
            it.pendingTrelloPublication != null &&
                (it.state == DeliveryState.IN_PROGRESS || retryablePublicationCheckpoint(it)) &&
                it.mission.itemId !in excluded
        }
        // Source work before CI whose nextAttemptAt is absent or due. Example: nextAttemptAt
        // 10:00:05Z at now 10:00:03Z is skipped in this pass.
        val activeSource = executionRuns(state).lastOrNull {
            it.state in setOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE) &&
                it.currentStep.ordinal < DeliveryStep.CI.ordinal &&
                (it.nextAttemptAt?.let{at->Instant.parse(at)<=Instant.parse(now())}?:true)
        }
        val ciPending = executionRuns(state).lastOrNull{
            it.state==DeliveryState.IN_PROGRESS&&it.currentStep.ordinal>=DeliveryStep.CI.ordinal&&it.mission.itemId!in excluded&&(it.nextAttemptAt?.let{at->Instant.parse(at)<=Instant.parse(now())}?:true)
        }
        // Pristine admission retries are considered only when the caller asked for them, and only
        // while attempt, repairCount and elapsed time are below their budgets; a negative elapsed
        // excludes the run.
        val admissions=if(retryPristineAdmissions)state.runs.filter{run->
            val budget=run.mission.contract.budget
            val elapsed=Duration.between(Instant.parse(run.startedAt),Instant.parse(now())).toMillis()
            pristineAdmission(run)&&run.attempt<budget.retryLimit&&run.repairCount<budget.retryLimit&&elapsed in 0..<budget.timeBudgetMs
        }else emptyList()
        val continuationAdmissions = state.runs.filter {
            it.id in continuations &&
                state.runs.none { child -> child.continuationOf == it.id }
        }
        // Collects the ids of every admission candidate and of every run in their continuation
        // histories. admissionHistoryIds throws on a broken history, so one bad candidate stops
        // the whole pass.
        val admissionIds = (admissions + continuationAdmissions)
            .flatMap { this.admissionHistoryIds(state, it) }
            .toSet()
        val admissionItems=admissions.map{it.mission.itemId}.toSet()
        // Admitted history is left out when the current board is reconciled again.
        val currentItems = if (admissionIds.isEmpty()) {
            state.items
        } else {
            // The board comes from the last saved reconciliation snapshot, not from a fresh read,
            // and the base commit from the saved source. History runs are left out so they do not
            // shape the items.
            val currentBoard = deliveryJson.decodeFromString<List<TrelloDeliveryCard>>(
                store.readArtifact("Reconciliation/current-board.json")
            )
            reconcileItems(currentBoard, canonicalBaseSha(), state.copy(
                runs = state.runs.filterNot { it.id in admissionIds },
            ))
        }
        val selector = DeliveryWorkSelector()
        // Neither excluded items nor items with an owned run outside the admission history that is
        // not DONE or SUPERSEDED can be selected. Example: an item whose owned run is
        // BLOCKED_HUMAN stays unselectable until that run becomes DONE or SUPERSEDED.
        val selection = selector.select(currentItems, excluded + executionRuns(state).filter{it.id !in admissionIds&&it.state!=DeliveryState.DONE&&it.state!=DeliveryState.SUPERSEDED}.map{it.mission.itemId})
        // Refuses instead of returning null when the only remaining work is a continuation for a
        // non-excluded item that current truth does not admit.
        if(publicationPending==null&&activeSource==null&&ciPending==null&&selection==null&&continuationAdmissions.any{it.mission.itemId !in excluded})throw DeliveryGate(DeliveryState.STATE_CONFLICT,"Authorised continuation has no executable current product truth; historical failures were not silently restarted")
        // Worker continuation has precedence over ordinary source work only for its exactly selected mission.
        if(publicationPending==null&&activeSource==null)continuationAdmissions.singleOrNull{it.mission.itemId==selection?.item?.itemId}?.let{return continueAdmissionClaimed(it.id,continuations.getValue(it.id),checkoutLease)}
        // A pristine admission retry runs only when the selector picked its item and no
        // publication or active source work is waiting. admissions.single throws if two retry
        // candidates share that item.
        selection?.item?.itemId?.takeIf{publicationPending==null&&activeSource==null&&it in admissionItems}?.let{itemId->
            val admission=admissions.single{it.mission.itemId==itemId}
            return retryAdmissionClaimed(admission.id,checkoutLease)
        }
        // Work is taken in order: pending publication, active source, then a new or
        // FAILED_RETRYABLE run for the selection, then CI follow-up. When none exists, the pass
        // returns null.
        val run = publicationPending ?: activeSource ?: selection?.let {
            val mission = compiler.compile(it, config, canonicalBaseSha(), DeliveryMissionCompiler.branchFor(it.item.itemId, it.item.cardHash))
            // startedAt is set at creation, so a new run's time budget counts from this pass,
            // while a resumed run keeps its original start.
            val candidate = DeliveryRun(
                id = "delivery-run-${deliveryHash(mission.id).take(28)}",
                mission = mission,
                startedAt = now(),
                updatedAt = now(),
            )
            // An existing run with the same mission id is resumed only from FAILED_RETRYABLE.
            state.runs.firstOrNull { existing -> existing.id == candidate.id }?.also { prior ->
                if(prior.state!=DeliveryState.FAILED_RETRYABLE)throw DeliveryGate(DeliveryState.STATE_CONFLICT,"Terminal mission cannot silently restart")
            } ?: candidate.apply { store.saveRun(this) }
        } ?: ciPending ?: return null
        // The item ticket is held for the whole execution; a ticket already held means another
        // runner is working on this item.
        val ticket = store.claimItem(run.mission.itemId)
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT,"Canonical ticket lease is already held")
        return ticket.use{
            // Only source preparation without a caller lease claims the repository lease here.
            // Publications, CI follow-up and runs under a checkout lease proceed without it.
            val workerPreparation=checkoutLease==null&&run.pendingTrelloPublication==null&&run.currentStep.ordinal<DeliveryStep.CI.ordinal
            val repoTicket=if(workerPreparation) store.claimRepository(config.repositoryName)?: throw DeliveryGate(DeliveryState.STATE_CONFLICT,"Controlled repository lease is already held")else null
            try{
                // checkoutLease is passed through so DISCOVER can prepare a selected checkout; the
                // finally block closes the repository ticket even when execute throws.
                execute(run,checkoutLease)
            }finally{
                repoTicket?.close()
            }
        }
    }

    // Drives one run to its next resting point and returns the stored result. Each loop pass
    // checks controls, frozen authority and the time budget, performs the current step and saves
    // the run with that step completed. It ends at completion, at a pending publication or at a
    // gate. DeliveryGate failures become a scheduled repair or a terminal state, and any other
    // exception becomes a rethrown STATE_CONFLICT.
    internal suspend fun execute(initial: DeliveryRun, checkoutLease: DeliveryCheckoutLease? = null): DeliveryRun {
        var run = initial
        try {
            // saveRepairFeedback reads run.blocker, so missing feedback must be written before the
            // blocker is cleared. The reopened run is saved IN_PROGRESS at its reset step, with
            // nextAttemptAt cleared.
            if (run.state == DeliveryState.FAILED_RETRYABLE && run.pendingTrelloPublication == null) {
                store.controls()
                // A due retry needs its repair feedback; recreate it when it is missing.
                if (!store.artifactExists(repairFeedbackArtifact(run))) {
                    saveRepairFeedback(run, run.currentStep)
                }
                run = run.copy(state = DeliveryState.IN_PROGRESS, nextAttemptAt = null, updatedAt = now(), blocker = null)
                store.saveRun(run)
            }
            // A stored publication short-circuits the step loop: only publishing is retried, and
            // completion is allowed only from the TRELLO_RECONCILIATION step.
            val publication = run.pendingTrelloPublication
            if (publication != null) {
                run = publishOrBlock(run, publication.evaluations)
                if (run.pendingTrelloPublication == null &&
                    run.state in setOf(DeliveryState.DONE, DeliveryState.WAITING_FOR_CI, DeliveryState.RUNTIME_EVIDENCE)
                ) {
                    require(run.currentStep == DeliveryStep.TRELLO_RECONCILIATION) {
                        "Publication cannot complete another execution step"
                    }
                    return completeRun(run.copy(completedSteps = run.completedSteps + DeliveryStep.TRELLO_RECONCILIATION))
                }
                return run
            }
            // The loop stops only when TRELLO_RECONCILIATION is both the current step and a
            // completed step, which is what the step advance produces once no planned step is
            // left.
            while (run.currentStep !in run.completedSteps || run.currentStep != DeliveryStep.TRELLO_RECONCILIATION) {
                store.controls()
                // The message lambdas of require throw a DeliveryGate themselves, so the catch
                // block handles these checks as gates rather than as IllegalArgumentException.
                require(run.mission.authority == config.authority) {
                    throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Operator mandate changed; frozen mission cannot gain authority")
                }
                val started = Instant.parse(run.startedAt)
                val current = Instant.parse(now())
                // Example: budget 3600000 ms and start 10:00:00Z. At 10:59:59Z the step runs; at
                // 11:00:00Z elapsed equals the budget and a BLOCKED_INTERNAL gate is thrown.
                require(Duration.between(started, current).toMillis() < run.mission.contract.budget.timeBudgetMs) {
                    throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Frozen mission execution time budget exhausted")
                }
                when (run.currentStep) {
                    DeliveryStep.DISCOVER -> {
                        // Under an operation policy with a selected checkout, an isolated
                        // repository prepares that checkout and requires the caller's lease. Every
                        // other case uses plain prepare.
                        val binding = if (repository is IsolatedDeliveryRepository) {
                            if (config.operationPolicy?.selectedCheckout != null) {
                                repository.prepareSelected(
                                    run,
                                    checkNotNull(checkoutLease) { "Reusable source preparation requires the actual exclusive checkout lease" },
                                )
                            } else {
                                repository.prepare(run)
                            }
                        } else {
                            repository.prepare(run)
                        }
                        // The stored run is re-read, and the binding's repository, worktree and
                        // claims are copied onto it. It is saved before workers are prepared.
                        run = latest(run.id).copy(
                            repositoryId = binding.repositoryId,
                            worktreeId = binding.worktreeId,
                            claimIds = binding.claimIds,
                        )
                        store.saveRun(run)
                        workers.prepare(run)
                        // Continue from the freshly stored run, not the superseded value.
                        run = latest(run.id)
                    }
                    DeliveryStep.ARCHITECT -> run = propose(run, WorkerRole.ARCHITECT)
                    DeliveryStep.IMPLEMENT -> {
                        repository.assertStable(run)
                        run = propose(run, WorkerRole.BUILDER)
                        val proposal = receipt(run, WorkerRole.BUILDER)
                        // Paths from the builder's proposal are merged without duplicates.
                        // Example: [a, b] already recorded and [b, c] applied give [a, b, c],
                        // which are saved when the step completes.
                        val changedPaths = workers.apply(run, proposal)
                        run = run.copy(changedPaths = (run.changedPaths + changedPaths).distinct())
                    }
                    DeliveryStep.BUILD,
                    DeliveryStep.TEST,
                    -> {
                        repository.assertStable(run)
                        // BUILD first asks an independent reviewer to admit the source; any
                        // verdict other than APPROVE is a retryable failure that carries the
                        // reviewer's feedback.
                        if (run.currentStep == DeliveryStep.BUILD) {
                            // Independent admission of the source before it is executed.
                            run = propose(
                                run,
                                WorkerRole.EVIDENCE_REVIEWER,
                                "PRE-EXECUTION ADMISSION: reject source that bypasses tenant/approval/secret boundaries, reads another project, hides shell execution, changes frozen scope, or replaces real tests with success-shaped stubs.",
                            )
                            if (receipt(run, WorkerRole.EVIDENCE_REVIEWER).proposal.verdict != "APPROVE") {
                                throw DeliveryGate(
                                    DeliveryState.FAILED_RETRYABLE,
                                    "Independent pre-execution source admission failed: ${reviewFeedback(receipt(run, WorkerRole.EVIDENCE_REVIEWER))}",
                                    retryable = true,
                                )
                            }
                        }
                        // Run only the commands of the current stage: compile commands for Build,
                        // all others for Test.
                        val stageCommands = run.mission.contract.testCommands.filter { command ->
                            val isBuild = command.any { it.endsWith(":compileKotlin") }
                            // A command is a build command when any token ends with
                            // :compileKotlin. Example: [gradle, :app:compileKotlin] runs at BUILD,
                            // while [gradle, :app:test] runs at TEST.
                            if (run.currentStep == DeliveryStep.BUILD) isBuild else !isBuild
                        }
                        // One snapshot is taken per stage, and every receipt of the stage is tied
                        // to it.
                        val snapshot = workers.snapshot(run)
                        for (command in stageCommands) {
                            // A passing receipt for the same command and snapshot is reused
                            // instead of running the command again; failing receipts and receipts
                            // for another snapshot are run again.
                            val previous = run.testReceipts.singleOrNull {
                                it.command == command && it.snapshotHash == snapshot && it.exitCode == 0
                            }
                            val result = previous ?: workers.test(run, command, snapshot)
                            // The new receipt replaces any earlier receipt for the same command
                            // and is saved before the exit code is checked, so a failing result is
                            // stored with the run.
                            run = run.copy(
                                testedSnapshotHash = snapshot,
                                testReceipts = (run.testReceipts.filterNot { it.command == command } + result),
                                updatedAt = now(),
                            )
                            store.saveRun(run)
                            if (result.exitCode != 0) {
                                throw DeliveryGate(
                                    DeliveryState.FAILED_RETRYABLE,
                                    "Bounded test failed with exit ${result.exitCode}: ${testFeedback(run, result)}",
                                    retryable = true,
                                )
                            }
                            if (run.currentStep == DeliveryStep.TEST) {
                                // At TEST a zero exit is not enough: the parsed summary must prove
                                // the frozen contract, and a missing summary counts as not proved.
                                val proved = result.summary?.proves(run.mission.contract) == true
                                require(proved) {
                                    throw DeliveryGate(
                                        DeliveryState.FAILED_RETRYABLE,
                                        "Frozen tests did not prove positive execution and required cases: ${testFeedback(run, result)}",
                                        retryable = true,
                                    )
                                }
                            }
                        }
                        // The tester sees the exit codes of every stored receipt, not only those
                        // of this stage.
                        if (run.currentStep == DeliveryStep.TEST) {
                            run = propose(
                                run,
                                WorkerRole.TESTER,
                                "Actual frozen-command exits: ${run.testReceipts.map { "${it.command}:${it.exitCode}" }}",
                            )
                        }
                    }
                    DeliveryStep.SELF_REVIEW -> {
                        repository.assertStable(run)
                        // The checkout must be unchanged since the tests ran. Any edit after
                        // testing makes require throw IllegalArgumentException, which the generic
                        // handler records as a STATE_CONFLICT.
                        require(workers.snapshot(run) == run.testedSnapshotHash) { "Source changed after tests" }
                    }
                    DeliveryStep.INDEPENDENT_REVIEW -> {
                        run = propose(run, WorkerRole.EVIDENCE_REVIEWER)
                        val review = receipt(run, WorkerRole.EVIDENCE_REVIEWER)
                        // A builder receipt must exist, and a review whose agent run id equals the
                        // builder's is refused as self-review.
                        require(review.agentRunId != receipt(run, WorkerRole.BUILDER).agentRunId) {
                            "Worker cannot independently review its own run"
                        }
                        if (review.proposal.verdict != "APPROVE") {
                            throw DeliveryGate(
                                DeliveryState.FAILED_RETRYABLE,
                                "Independent review rejected proposal: ${reviewFeedback(review)}",
                                retryable = true,
                            )
                        }
                        run = run.copy(independentReviewApproved = true)
                        // Only the reviewers the contract requires are invoked.
                        listOf(WorkerRole.UX_REVIEWER, WorkerRole.RELEASE_REVIEWER).forEach { role ->
                            if (role in run.mission.contract.requiredWorkers) {
                                run = propose(run, role)
                                if (receipt(run, role).proposal.verdict != "APPROVE") {
                                    throw DeliveryGate(
                                        DeliveryState.FAILED_RETRYABLE,
                                        "$role rejected the bounded source snapshot: ${reviewFeedback(receipt(run, role))}",
                                        retryable = true,
                                    )
                                }
                            }
                        }
                        // propose rebuilds the run from the stored copy, so the approval is set again.
                        run = run.copy(independentReviewApproved = true)
                    }
                    // Runs only for HIGH-risk contracts or when the contract requires a security
                    // reviewer; otherwise the step completes without any call.
                    DeliveryStep.SECURITY_REVIEW_IF_REQUIRED -> if (
                        run.mission.contract.risk == "HIGH" ||
                        WorkerRole.SECURITY_REVIEWER in run.mission.contract.requiredWorkers
                    ) {
                        run = propose(run, WorkerRole.SECURITY_REVIEWER)
                        if (receipt(run, WorkerRole.SECURITY_REVIEWER).proposal.verdict != "APPROVE") {
                            throw DeliveryGate(
                                DeliveryState.FAILED_RETRYABLE,
                                "Bounded security review rejected the source proposal: ${reviewFeedback(receipt(run, WorkerRole.SECURITY_REVIEWER))}",
                                retryable = true,
                            )
                        }
                    }
                    DeliveryStep.COMMIT -> {
                        // The commit must be made from the exact tested snapshot, and the stored
                        // run is re-read before the commit sha is added to it.
                        require(workers.snapshot(run) == run.testedSnapshotHash) { "Commit snapshot is not the tested snapshot" }
                        val commitSha = repository.commit(run)
                        run = latest(run.id).copy(sourceFinalSha = commitSha)
                    }
                    DeliveryStep.PUSH -> {
                        // The workflow snapshot is stored under its source commit and checked for
                        // zero-cash delivery before anything is pushed.
                        val workflowSnapshot = repository.workflowSnapshot(run)
                        // Record the workflow source the delivery is verified against.
                        val sourcePath = "Artifacts/${run.id}/workflow-source-${workflowSnapshot.sourceSha}.json"
                        store.saveArtifact(sourcePath, deliveryJson.encodeToString(DeliveryWorkflowSnapshot.serializer(), workflowSnapshot))
                        github.verifyZeroCashDelivery(run, workflowSnapshot)
                        repository.push(run)
                        // The push stores a new revision of the run; continue from it.
                        run = latest(run.id)
                    }
                    DeliveryStep.PR -> {
                        val workflowSnapshot = repository.workflowSnapshot(run)
                        val pr = github.ensurePullRequest(run, workflowSnapshot)
                        // The pull request reference is added to the freshly stored run rather
                        // than to the in-memory copy.
                        run = latest(run.id).copy(pullRequest = pr)
                    }
                    DeliveryStep.CI -> {
                        config.authority.requireAction("READ_CI", config.authority.tenantId, config.authority.actorId)
                        repository.release(run) // The repository is released before CI is observed.
                        val observed = github.observeCi(run)
                        run = run.copy(
                            ciState = observed.state,
                            ciRuns = observed.runIds,
                            updatedAt = now(),
                        )
                        // The artifact name binds the full hash of the run id list and the first
                        // 12 characters of the summary hash. Each distinct observation is kept in
                        // its own file, and an identical observation overwrites its own file.
                        val runIdsHash = deliveryHash(deliveryJson.encodeToString(ListSerializer(String.serializer()), observed.runIds))
                        val summaryHash = deliveryHash(observed.summary).take(12)
                        val ciArtifactPath = "Artifacts/${run.id}/ci-$runIdsHash-$summaryHash.json"
                        val ciArtifact = linkedMapOf(
                            "headSha" to checkNotNull(run.sourceFinalSha),
                            "state" to observed.state,
                            "runIds" to observed.runIds.joinToString(","),
                            "observation" to observed.summary,
                        )
                        store.saveArtifact(ciArtifactPath, deliveryJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), ciArtifact))
                        if (observed.state == "PENDING") {
                            // A runtime that owns the execution waits for CI; otherwise the run is
                            // rescheduled and published now.
                            if (config.operationPolicy != null && config.ownsExecution(run)) {
                                // WAITING_FOR_CI falls through to the checks below. PENDING is an
                                // allowed state there, so the CI step completes and the run goes
                                // on to acceptance.
                                run = run.copy(
                                    state = DeliveryState.WAITING_FOR_CI,
                                    blocker = DeliveryBlocker(DeliveryState.BLOCKED_EXTERNAL, observed.summary),
                                )
                            } else {
                                // Example: with a 60000 ms interval at 10:00:00Z, nextAttemptAt
                                // becomes 10:01:00Z. The run is saved, published and returned
                                // without completing the CI step.
                                run = run.copy(
                                    nextAttemptAt = Instant.parse(now()).plusMillis(config.scheduleIntervalMs).toString(),
                                )
                                store.saveRun(run)
                                return publishOrBlock(run, verification.evaluate(run.mission, run))
                            }
                        }
                        // Only an owned run under an operation policy turns an external CI block
                        // into RUNTIME_EVIDENCE. For any other run, an external block fails as
                        // BLOCKED_EXTERNAL, like any state besides SUCCESS and PENDING.
                        if (observed.state == "BLOCKED_EXTERNAL" && config.operationPolicy != null && config.ownsExecution(run)) {
                            run = run.copy(
                                state = DeliveryState.RUNTIME_EVIDENCE,
                                blocker = DeliveryBlocker(DeliveryState.BLOCKED_EXTERNAL, observed.summary),
                            )
                        } else if (observed.state !in setOf("SUCCESS", "PENDING")) {
                            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Current-commit CI failed: ${observed.summary}")
                        }
                    }
                    DeliveryStep.ACCEPTANCE,
                    DeliveryStep.EVIDENCE,
                    -> {
                        // Evidence is built and recorded first, and every criterion is then
                        // evaluated against the run that carries it.
                        run = evidence(run)
                        val evaluated = verification.evaluate(run.mission, run)
                        run = run.copy(acceptance = evaluated)
                        // Unfinished acceptance passes only through operationalLocalAcceptance.
                        // Otherwise the gate prefers BLOCKED_HUMAN, then BLOCKED_EXTERNAL, then
                        // IMPLEMENTED_NOT_PROVEN. Example: one PASS, one BLOCKED_EXTERNAL and one
                        // other non-passing disposition give BLOCKED_EXTERNAL.
                        if (!verification.complete(evaluated) && !operationalLocalAcceptance(run, evaluated)) {
                            val disposition = if (evaluated.any { it.disposition == AcceptanceDisposition.BLOCKED_HUMAN }) {
                                DeliveryState.BLOCKED_HUMAN
                            } else if (evaluated.any { it.disposition == AcceptanceDisposition.BLOCKED_EXTERNAL }) {
                                DeliveryState.BLOCKED_EXTERNAL
                            } else {
                                DeliveryState.IMPLEMENTED_NOT_PROVEN
                            }
                            throw DeliveryGate(
                                disposition,
                                "Frozen ticket acceptance still requires: ${evaluated.filterNot { it.disposition == AcceptanceDisposition.PASS }.joinToString { "${it.criterionId}: ${it.disposition}" }}",
                            )
                        }
                    }
                    DeliveryStep.TRELLO_RECONCILIATION -> {
                        // The final state follows the CI observation recorded at the CI step; a
                        // run that arrives without one of the three known CI states cannot be
                        // published.
                        val evidenceState = when (run.ciState) {
                            "SUCCESS" -> DeliveryState.DONE
                            "PENDING" -> DeliveryState.WAITING_FOR_CI
                            "BLOCKED_EXTERNAL" -> DeliveryState.RUNTIME_EVIDENCE
                            else -> throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Delivery publication has no honest CI observation")
                        }
                        run = run.copy(state = evidenceState, updatedAt = now())
                        run = publishOrBlock(run, run.acceptance)
                        // A publication left pending returns the blocked run, which later resumes
                        // through the pending-publication branch at the top of this method.
                        if (run.pendingTrelloPublication != null) return run
                    }
                    // Thrown as an ordinary exception, so the generic handler records it as a
                    // STATE_CONFLICT.
                    DeliveryStep.REPAIR -> throw IllegalStateException(
                        "Repair is a bounded retry transition, not an unclassified execution step",
                    )
                }
                // Example: with all earlier planned steps done, completing TRELLO_RECONCILIATION
                // leaves no step, so next stays TRELLO_RECONCILIATION, which is already completed,
                // and completeRun is called.
                val completed = run.completedSteps + run.currentStep
                val next = run.mission.plan.steps.firstOrNull { it !in completed } ?: run.currentStep
                // The blocker survives only in WAITING_FOR_CI or RUNTIME_EVIDENCE, where it
                // carries the CI summary; every other completed step clears it.
                run = run.copy(
                    completedSteps = completed,
                    currentStep = next,
                    nextAttemptAt = null,
                    updatedAt = now(),
                    blocker = run.blocker.takeIf { run.state in setOf(DeliveryState.WAITING_FOR_CI, DeliveryState.RUNTIME_EVIDENCE) },
                )
                store.saveRun(run)
                if (next == run.currentStep && next in completed) return completeRun(run)
            }
            return run
        } catch (gate: DeliveryGate) {
            // The stored run replaces the in-memory one, so changes made during the failed step
            // but not yet saved are discarded.
            run = latest(run.id)
            val latestControls = store.read()
            // The run keeps its stored state and step; only the blocker and the timestamp change.
            if (latestControls.paused || latestControls.stopped || latestControls.killSwitch) {
                // A manual control ends the run with a typed blocker instead of a failure.
                run = run.copy(
                    blocker = DeliveryBlocker(DeliveryState.BLOCKED_HUMAN, "Mission processing paused by a manual control command"),
                    updatedAt = now(),
                )
                store.saveRun(run)
                return run
            }
            // Example: retryLimit 3, repairCount 2, and a retryable gate at a step at or after
            // IMPLEMENT and before COMMIT. The run becomes FAILED_RETRYABLE with repairCount 3 and
            // returns to IMPLEMENT. It keeps only steps ordered before IMPLEMENT, and
            // nextAttemptAt is set 4000 ms ahead (1000 shifted left by the old count 2). The next
            // such gate finds 3 not below 3 and ends as BLOCKED_INTERNAL.
            val retry = gate.retryable &&
                run.repairCount < run.mission.contract.budget.retryLimit &&
                run.currentStep.ordinal < DeliveryStep.COMMIT.ordinal
            val failedStep = run.currentStep
            // A FAILED_RETRYABLE gate that is not retried ends as BLOCKED_INTERNAL, and every
            // other gate keeps its own state. A retry discards the tested snapshot, the test
            // receipts and the review approval, so all of them must be produced again.
            val failed = run.copy(
                state = if (retry) DeliveryState.FAILED_RETRYABLE else if (gate.state == DeliveryState.FAILED_RETRYABLE) DeliveryState.BLOCKED_INTERNAL else gate.state,
                repairCount = run.repairCount + if (retry) 1 else 0,
                currentStep = if (retry && run.currentStep.ordinal >= DeliveryStep.IMPLEMENT.ordinal) DeliveryStep.IMPLEMENT else run.currentStep,
                // A retry keeps only the steps before Implement, or before the failed step if earlier.
                completedSteps = if (retry) {
                    run.completedSteps.filter { it.ordinal < min(run.currentStep.ordinal, DeliveryStep.IMPLEMENT.ordinal) }.toSet()
                } else run.completedSteps,
                testedSnapshotHash = if (retry) null else run.testedSnapshotHash,
                independentReviewApproved = if (retry) false else run.independentReviewApproved,
                testReceipts = if (retry) emptyList() else run.testReceipts,
                nextAttemptAt = if (retry) Instant.parse(now()).plusMillis(1000L shl run.repairCount).toString() else run.nextAttemptAt,
                blocker = DeliveryBlocker(gate.state, gate.message.orEmpty(), retry),
                updatedAt = now(),
            )
            run = failed
            // The feedback is saved under the incremented repairCount, which is the index propose
            // reads back for this attempt.
            if (retry) saveRepairFeedback(run, failedStep)
            store.saveRun(run)
            // A terminal failure before Commit rolls the workers back; every terminal failure
            // releases the repository. A retry keeps both.
            if (!retry && run.currentStep.ordinal < DeliveryStep.COMMIT.ordinal) {
                workers.rollback(run)
                repository.release(run)
            } else if (!retry) {
                repository.release(run)
            }
            // queueDecision acts only on BLOCKED_HUMAN runs; the failure is then published with a
            // fresh evaluation.
            queueDecision(run)
            return publishOrBlock(run, verification.evaluate(run.mission, run))
        } catch (cancelled: CancellationException) {
            // The run is left exactly as stored so the same step can resume; only the runtime's
            // lastError changes before the cancellation propagates.
            store.update { it.copy(lastError = "Execution ended; bound work can be resumed") }
            throw cancelled
        } catch (interrupted: InterruptedException) {
            store.update { it.copy(lastError = "Execution ended; bound work can be resumed") }
            // The interrupt flag is restored before rethrowing, so callers still see the
            // interruption.
            Thread.currentThread().interrupt()
            throw interrupted
        } catch (failure: Exception) {
            // Unknown internal defects are recorded as a state conflict, not as retryable.
            run = latest(run.id).copy(
                state = DeliveryState.STATE_CONFLICT,
                blocker = DeliveryBlocker(DeliveryState.STATE_CONFLICT, "${failure.javaClass.simpleName}: ${failure.message.orEmpty().take(500)}"),
                updatedAt = now(),
            )
            // The exception message is cut to 500 characters. The run is saved and the repository
            // released before the original exception propagates.
            store.saveRun(run)
            store.update { it.copy(lastError = run.blocker?.reason) }
            repository.release(run)
            throw failure
        }
    }

  /**
   * Publishes the run to Trello and saves the observed result.
   * A gate failure with a pending Trello publication blocks the run; without one the failure is rethrown.
   */
  private suspend fun publishOrBlock(run: DeliveryRun, evaluations: List<AcceptanceEvaluation>): DeliveryRun =
    try {
      // trello.publish may store a pending publication on the run. In that case the run is rebuilt
      // from it through deliveryTrelloRun; otherwise the argument is saved as is. Either way the
      // stored applied decisions are kept and the pending publication is cleared.
      trello.publish(run, evaluations)
      val current = latest(run.id)
      val publication = current.pendingTrelloPublication
      val observed = if (publication == null) run else deliveryTrelloRun(current, publication)
      val published = observed.copy(appliedDecisionIds = current.appliedDecisionIds, pendingTrelloPublication = null)
      store.saveRun(published)
      published
    }
    catch (cause: DeliveryGate) {
      val completed = latest(run.id)
      // Without a stored pending publication there is nothing to block on, so the original gate
      // propagates.
      val publication = completed.pendingTrelloPublication ?: throw cause
      // Approval-required messages are stored verbatim, because applyTrelloDecision and
      // retryPublication compare them with the decision id. Every other failure gets the
      // incomplete-publication prefix with the runInputHash that retryPublication and
      // frozenRetryablePublicationCheckpoint look for.
      val message = if (cause.state == DeliveryState.BLOCKED_HUMAN && cause.message.orEmpty().startsWith("Independent approval required for UPDATE_TRELLO; decision=")) cause.message.orEmpty() else "Trello publication ${publication.runInputHash} incomplete: ${cause.message.orEmpty()}"
      val blocked = completed.copy(state = cause.state, nextAttemptAt = null, blocker = DeliveryBlocker(cause.state, message), updatedAt = now())
      store.saveRun(blocked)
      store.update { it.copy(lastError = message) }
      // A retryable publication before COMMIT keeps the checkout; any other failure releases it.
      if (publication.state != DeliveryState.FAILED_RETRYABLE || blocked.currentStep.ordinal >= DeliveryStep.COMMIT.ordinal) repository.release(blocked)
      queueDecision(blocked)
      blocked
    }

  // Accepts a run only without a pending publication and either DONE, or WAITING_FOR_CI or
  // RUNTIME_EVIDENCE with operational local acceptance; anything else throws
  // IllegalArgumentException. It then saves the run, releases the repository and writes the final
  // artifact. Example: a WAITING_FOR_CI run without a pull request fails local acceptance and is
  // refused.
  private fun completeRun(run: DeliveryRun): DeliveryRun {
    if (run.pendingTrelloPublication != null || run.state != DeliveryState.DONE && (run.state !in setOf(DeliveryState.WAITING_FOR_CI, DeliveryState.RUNTIME_EVIDENCE) || !operationalLocalAcceptance(run, run.acceptance))) throw IllegalArgumentException("Failed requirement.")
    store.saveRun(run)
    repository.release(run)
    // Only DONE records terminal completion in the runtime state.
    if (run.state == DeliveryState.DONE) store.update { it.copy(lastSuccessfulRun = run.id) }
    store.saveArtifact("Runs/${run.id}/final.json", deliveryJson.encodeToString(DeliveryRun.serializer(), run))
    return run
  }

  // With an operation policy, the work goes through the checkout coordinator. Without one, it
  // claims the runner lease directly and resolves continuation requests before looping.
  suspend fun runUntilIdle(retryPristineAdmissions: Boolean = false, continuationRequestRefs: List<String> = emptyList()): List<DeliveryRun> =
    if (config.operationPolicy != null) runWhenCheckoutAvailable(retryPristineAdmissions, continuationRequestRefs)
    else store.claimRunner()?.use { runUntilIdleClaimed(retryPristineAdmissions, continuationRequests(continuationRequestRefs)) }
      ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery runner owns the process lease")

  /**
   * Waits for a checkout of the configured repository before running.
   * Without configured contracts it runs directly.
   */
  suspend fun runWhenCheckoutAvailable(retryPristineAdmissions: Boolean, continuationRequestRefs: List<String>, maximumWaitMs: Long = 0): List<DeliveryRun> {
    if (config.contracts.isEmpty()) return store.claimRunner()?.use { runUntilIdleClaimed(retryPristineAdmissions, continuationRequests(continuationRequestRefs)) }
      ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery runner owns the process lease")
    store.controls()
    config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
    val coordinator = DeliveryCheckoutCoordinator(store, now)
    // The request id depends only on the authority and the list of continuation refs, so repeating
    // the same invocation registers the same id.
    val requestId = "delivery-checkout-" + deliveryHash(deliveryJson.encodeToString(DeliveryAuthority.serializer(), config.authority) + deliveryJson.encodeToString(continuationRequestRefs)).take(40)
    coordinator.register(requestId, config.repositoryName, "VERIFY_HANDOFF_RECOVER_AND_RUN_BOUNDED_DELIVERY")
    // Everything below runs under the awaited lease, which use closes at the end. Workers are
    // recovered and expired publications retired before the checkout is inspected.
    return coordinator.await(requestId, maximumWaitMs).use { lease ->
      executionRuns().forEach(workers::recover)
      releaseExpiredPublicationClaims()
      // Picks the last owned run that is active, or a frozen checkpoint before CI, whose checkout
      // must stay as it is.
      val selectedRun = executionRuns().lastOrNull { (it.state == DeliveryState.IN_PROGRESS || it.state == DeliveryState.FAILED_RETRYABLE || frozenRetryablePublicationCheckpoint(it)) && it.currentStep < DeliveryStep.CI }
      // With a policy, the stored policy is checked, the selected run's checkout must be stable
      // and the lease must pass isolated admission. Otherwise the checkout is handed off or
      // asserted stable, and the handoff is verified.
      if (config.operationPolicy != null) { store.requireOperationPolicy(config); selectedRun?.let(repository::assertStable); coordinator.verifyIsolatedAdmission(lease, repository::checkoutSnapshot) }
      else {
        // Hand off the existing checkout when no run is active; otherwise keep the active run's checkout.
        if (selectedRun == null) repository.handoffExistingCheckout() else repository.assertStable(selectedRun)
        coordinator.verifyHandoff(lease, repository::checkoutSnapshot)
      }
      // The lease is passed down, so runOnceClaimed uses it instead of claiming the repository
      // lease itself.
      coordinator.resume(lease) { runUntilIdleClaimed(retryPristineAdmissions, continuationRequests(continuationRequestRefs), lease) }
    }
  }

    // Runs the action under the caller's checkout lease when one is given, otherwise claims the repository lease itself.
    private suspend fun <T> withRepositoryLease(
        checkoutLease: DeliveryCheckoutLease?,
        action: suspend () -> T
    ): T {
        if (checkoutLease != null) {
            checkoutLease.requireHeld(config.repositoryName)
            return action()
        }
        // use releases the claimed lease after the action, even when the action throws.
        val lease = store.claimRepository(config.repositoryName)
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Controlled repository lease is already held")
        return lease.use { action() }
    }

    // Calls runOnceClaimed repeatedly until it returns null, collecting each run. Items that
    // reached CI or left the active states are excluded from later passes, so one call handles
    // each such item once.
    private suspend fun runUntilIdleClaimed(
        retryPristineAdmissions: Boolean = false,
        continuations: Map<String, String> = emptyMap(),
        checkoutLease: DeliveryCheckoutLease? = null
    ): List<DeliveryRun> {
        val results = mutableListOf<DeliveryRun>()
        val seenPending = linkedSetOf<String>()
        // Bounded number of passes: every contract may use all its retries plus some slack.
        val maxPasses = config.contracts.size *
            (config.contracts.maxOfOrNull { it.budget.retryLimit + 2 } ?: 2) + 10
        // Example: two contracts with retryLimit 3 and 1 allow 2 × max(5, 3) + 10 = 20 passes, and
        // no contracts allow 10. Reaching the limit throws BLOCKED_INTERNAL instead of looping on.
        for (pass in 0 until maxPasses) {
            val run = runOnceClaimed(seenPending, retryPristineAdmissions, continuations, checkoutLease)
                ?: return results
            results += run
            // Runs still IN_PROGRESS or FAILED_RETRYABLE before CI stay eligible, so later passes
            // continue or retry them.
            if (run.currentStep == DeliveryStep.CI ||
                run.state !in setOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE)
            ) {
                seenPending += run.mission.itemId
            }
            if (run.state == DeliveryState.FAILED_RETRYABLE && run.nextAttemptAt != null) {
                // Waits until the scheduled retry, capped at 32000 ms; a time already past gives
                // 0. Example: nextAttemptAt 4000 ms ahead waits 4000 ms. One 60000 ms ahead waits
                // 32000 ms, and the next pass does not pick the run while it is not due.
                delay(
                    Duration.between(Instant.parse(now()), Instant.parse(run.nextAttemptAt))
                        .toMillis()
                        .coerceIn(0L, 32_000L)
                )
            }
        }
        throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "Until-idle bounded pass limit reached; no infinite execution"
        )
    }

    // Holds the daemon lease, separate from the runner lease, for as long as the loop runs.
    suspend fun daemon() {
        val lease = store.claimDaemon()
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery daemon owns the process lease")
        lease.use { daemonClaimed() }
    }

    // Each cycle stops on stopped or kill switch, skips work while paused, runs one bounded pass
    // and records the next scheduled time. Only DeliveryGate failures are recorded in lastError;
    // any other exception ends the daemon.
    private suspend fun daemonClaimed() {
        while (true) {
            val before = store.read()
            if (before.stopped || before.killSwitch) return
            if (!before.paused) {
                try {
                    runWhenCheckoutAvailable(retryPristineAdmissions = false, continuationRequestRefs = emptyList())
                } catch (g: DeliveryGate) {
                    store.update { state -> state.copy(lastError = "${g.state}: ${g.message}") }
                }
            }
            val nextRunAt = Instant.parse(now())
                .plusMillis(config.scheduleIntervalMs)
                .toString()
            store.update { state -> state.copy(nextScheduledAt = nextRunAt) }
            val sleepStarted = System.nanoTime()
            // The wait is measured with System.nanoTime, independent of the injected clock, and
            // the controls are polled every 250 ms, so stop and kill switch take effect within
            // that interval.
            while (((System.nanoTime() - sleepStarted) / 1_000_000) < config.scheduleIntervalMs) {
                val current = store.read()
                if (current.stopped || current.killSwitch) return
                delay(250)
            }
        }
    }

    // single throws when the id is absent or duplicated among stored runs.
    private fun latest(id: String) = store.read().runs.single { it.id == id }

    // A run whose CI is pending or externally blocked is accepted locally only when every
    // required test command passed on the tested snapshot and only CI-evidenced criteria
    // remain blocked.
    private fun operationalLocalAcceptance(
        run: DeliveryRun,
        evaluations: List<AcceptanceEvaluation>,
    ): Boolean {
        if (config.operationPolicy == null) return false
        if (!config.ownsExecution(run)) return false
        // Local acceptance applies only once a pull request and a final commit exist while CI is
        // pending or externally blocked.
        val ciPending = run.ciState in setOf("PENDING", "BLOCKED_EXTERNAL") &&
            run.pullRequest != null && run.sourceFinalSha != null
        if (!ciPending) return false
        val contract = run.mission.contract
        // Every contract command needs a passing receipt on the tested snapshot. Compile commands
        // need only the exit code; all others must also prove the contract.
        val requiredCommandsPassed =
            run.changedPaths.isNotEmpty() &&
                run.independentReviewApproved &&
                run.testedSnapshotHash != null &&
                run.testReceipts.isNotEmpty() &&
                contract.testCommands.all { required ->
                    run.testReceipts.any { receipt ->
                        receipt.command == required &&
                            receipt.exitCode == 0 &&
                            receipt.snapshotHash == run.testedSnapshotHash &&
                            (required.any { it.endsWith(":compileKotlin") } ||
                                receipt.summary?.proves(contract) == true)
                    }
                }
        if (!requiredCommandsPassed) return false
        // At least one criterion must PASS. A BLOCKED_EXTERNAL criterion is tolerated only when
        // its frozen evidence kind is CI, and single throws for an unknown criterion id. Example:
        // [PASS, BLOCKED_EXTERNAL on a CI criterion] is accepted, while [NOT_APPLICABLE] alone is
        // not.
        return evaluations.any { it.disposition == AcceptanceDisposition.PASS } &&
            evaluations.all { evaluation ->
                when (evaluation.disposition) {
                    AcceptanceDisposition.PASS,
                    AcceptanceDisposition.NOT_APPLICABLE,
                    -> true

                    AcceptanceDisposition.BLOCKED_EXTERNAL ->
                        contract.acceptance.single { it.id == evaluation.criterionId }.evidenceKind == "CI"

                    else -> false
                }
            }
    }

    // Reads the base commit from the source snapshot that reconcile saved. The check's message
    // lambda throws a DeliveryGate, so a missing snapshot surfaces as a state conflict. A value
    // that is not 40 lowercase hex characters is refused the same way.
    private fun canonicalBaseSha(): String {
        check(store.artifactExists("Reconciliation/current-source.json")) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Reconcile canonical source before compiling a mission")
        }
        val observation = deliveryJson.decodeFromString<Map<String, String>>(
            store.readArtifact("Reconciliation/current-source.json"),
        )
        val sha = observation["mainSha"]?.takeIf { it.matches(Regex("[0-9a-f]{40}")) }
        if (sha == null) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical main base is missing or invalid")
        }
        return sha
    }

    // Applies every mirrored decision to its run. Trello decisions go to applyTrelloDecision, and
    // runs with a pending publication take no other decision. For BLOCKED_HUMAN runs, a rejected
    // DEFER parks the run. An approved, unexpired decision then either reopens the run, blocks it
    // for an exhausted budget or is dismissed. A decision already in appliedDecisionIds is not
    // applied again.
    private fun applyDecisions() {
        decisions.refreshMirrors().forEach { view ->
            val decision = view.decision
            // checkNotNull fails for a decision without a run, and latest throws for an unknown
            // run; either one stops the remaining decisions.
            val run = latest(checkNotNull(decision.runId))
            if (decision.trelloAction != null) {
                applyTrelloDecision(view, run)
            } else if (run.pendingTrelloPublication != null) {
                // A run with a pending Trello publication takes no other decision.
            } else if (
                run.state == DeliveryState.BLOCKED_HUMAN &&
                decision.id !in run.appliedDecisionIds &&
                view.approvalState == ApprovalStateDto.REJECTED &&
                decision.selectedOption == "DEFER"
            ) {
                // The run stays BLOCKED_HUMAN with a new blocker and the decision recorded, so it
                // is not deferred twice.
                store.saveRun(
                    run.copy(
                        updatedAt = now(),
                        blocker = DeliveryBlocker(DeliveryState.BLOCKED_HUMAN, "Operator deferred this exact frozen run"),
                        appliedDecisionIds = run.appliedDecisionIds + decision.id,
                    ),
                )
            } else if (
                run.state == DeliveryState.BLOCKED_HUMAN &&
                decision.id !in run.appliedDecisionIds &&
                view.approvalState == ApprovalStateDto.APPROVED &&
                !view.decisionRequired &&
                view.expiresAt?.let { Instant.parse(it) > Instant.parse(now()) } != false
            ) {
                // The approved branch treats a missing expiresAt as unexpired. Only these four
                // options can act on the run; any other approved option is dismissed.
                if (
                    decision.selectedOption !in setOf(
                        "RETRY_WITHIN_FROZEN_AUTHORITY",
                        "PROVIDE_MISSING_AUTHORITY",
                        "APPROVE_EXACT_GIT_ACTION",
                        "APPROVE_EXACT_PR_ACTION",
                    )
                ) {
                    // Any other approved option is dismissed without touching the run.
                    store.update { state ->
                        dismissDecision(state, decision, run)
                    }
                    return@forEach
                }
                // The item must still exist with the frozen card hash and no human, external or
                // conflict gate; otherwise the decision is dismissed without touching the run.
                val item = store.read().items.singleOrNull { it.itemId == run.mission.itemId }
                if (
                    item == null ||
                    item.cardHash != run.mission.cardHash ||
                    item.humanGate != null ||
                    item.externalGate != null ||
                    item.stateConflict != null
                ) {
                    store.update { state ->
                        dismissDecision(state, decision, run)
                    }
                } else {
                    val budget = run.mission.contract.budget
                    val restartSource = run.currentStep < DeliveryStep.COMMIT
                    // Git and PR actions are exempt from the retry budget. Otherwise the attempt
                    // limit always applies, and the repair limit only when the run restarts before
                    // COMMIT. Example: retryLimit 2, attempt 1 and repairCount 2 are exhausted for
                    // a run before COMMIT, but not for a run at or after COMMIT.
                    val retryBudgetExhausted = decision.gitAction == null &&
                        decision.pullRequestAction == null &&
                        (
                            run.attempt >= budget.retryLimit ||
                                (restartSource && run.repairCount >= budget.retryLimit)
                            )
                    // An exhausted retry budget or a spent time budget blocks the run as
                    // BLOCKED_INTERNAL; the decision is neither dismissed nor recorded on the run.
                    if (
                        retryBudgetExhausted ||
                        Duration.between(
                            Instant.parse(run.startedAt),
                            Instant.parse(now()),
                        ).toMillis() >= budget.timeBudgetMs
                    ) {
                        store.saveRun(
                            run.copy(
                                updatedAt = now(),
                                state = DeliveryState.BLOCKED_INTERNAL,
                                blocker = DeliveryBlocker(
                                    DeliveryState.BLOCKED_INTERNAL,
                                    "Decision cannot renew an exhausted frozen retry or time budget",
                                ),
                            ),
                        )
                        return@forEach
                    }
                    // A Git approval reopens the run only with the exact option, a matching action
                    // and a blocker naming this decision; any mismatch dismisses it.
                    if (decision.gitAction != null) {
                        if (
                            decision.selectedOption == "APPROVE_EXACT_GIT_ACTION" &&
                            decisions.matchesGitAction(decision, run) &&
                            run.blocker?.reason == "Independent approval required for ${decision.gitAction.action}; decision=${decision.id}"
                        ) {
                            store.update { state ->
                                state.copy(
                                    runs = state.runs.map {
                                        if (it.id == run.id) it.copy(
                                            updatedAt = now(),
                                            state = DeliveryState.IN_PROGRESS,
                                            blocker = null,
                                        ) else it
                                    },
                                )
                            }
                            return@forEach
                        }
                        store.update { state ->
                            dismissDecision(state, decision, run)
                        }
                        return@forEach
                    }
                    // The same rule applies to a pull request approval, whose blocker must name
                    // CREATE_PR and this decision.
                    if (decision.pullRequestAction != null) {
                        if (
                            decision.selectedOption == "APPROVE_EXACT_PR_ACTION" &&
                            decisions.matchesPullRequestAction(decision, run) &&
                            run.blocker?.reason == "Independent approval required for CREATE_PR; decision=${decision.id}"
                        ) {
                            store.update { state ->
                                state.copy(
                                    runs = state.runs.map {
                                        if (it.id == run.id) it.copy(
                                            updatedAt = now(),
                                            state = DeliveryState.IN_PROGRESS,
                                            blocker = null,
                                        ) else it
                                    },
                                )
                            }
                            return@forEach
                        }
                        store.update { state ->
                            dismissDecision(state, decision, run)
                        }
                        return@forEach
                    }
                    if (
                        decision.selectedOption == "APPROVE_EXACT_GIT_ACTION" ||
                        decision.selectedOption == "APPROVE_EXACT_PR_ACTION"
                    ) {
                        // An exact-action option that carries no action cannot be applied.
                        store.update { state ->
                            dismissDecision(state, decision, run)
                        }
                        return@forEach
                    }
                    // Consume the decision for this run unless it is already consumed.
                    val consumed = decision.takeIf { it.consumedBy != null } ?: decisions.consume(decision.id, run.id)
                    // The consumed decision must be bound to this run and decided by the
                    // configured operator, and the run must still hold the configured authority;
                    // otherwise require throws.
                    require(
                        consumed.consumedBy == run.id &&
                            consumed.decidedBy == config.authority.operatorId &&
                            run.mission.authority == config.authority,
                    ) { "Consumed decision does not bind this frozen authority" }
                    store.update { state ->
                        state.copy(
                            runs = state.runs.map {
                                if (it.id != run.id) {
                                    it
                                } else {
                                    // A restart before COMMIT counts a new attempt. At or after
                                    // COMMIT, only the blocker is cleared. The decision id is
                                    // recorded as applied.
                                    it.copy(
                                        updatedAt = now(),
                                        state = if (restartSource) DeliveryState.IN_PROGRESS else it.state,
                                        blocker = null,
                                        attempt = if (restartSource) it.attempt + 1 else it.attempt,
                                        appliedDecisionIds = it.appliedDecisionIds + decision.id,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // Handles a decision about a run's pending Trello publication. It acts only when the run waits
    // for this decision's approval, or when this run already consumed the decision and failed an
    // earlier publication attempt. A rejected DEFER is dismissed, and a matching approval inside
    // the time budget reopens the run. Mismatches are dismissed.
    private fun applyTrelloDecision(view: DeliveryDecisionView, run: DeliveryRun) {
        val decision = view.decision
        val pending = run.pendingTrelloPublication
        val recoveryCorrelation = "Trello publication ${pending?.runInputHash} incomplete: "
        val recoveryApproval = decision.consumedBy == run.id &&
            run.blocker?.reason?.startsWith(recoveryCorrelation) == true
        // Runs without a pending publication, or whose blocker concerns another decision, are left
        // untouched and the decision stays queued.
        if (pending == null || (!recoveryApproval && (
            run.state != DeliveryState.BLOCKED_HUMAN ||
                run.blocker?.reason != "Independent approval required for UPDATE_TRELLO; decision=${decision.id}"
            ))
        ) return
        if (
            view.approvalState == ApprovalStateDto.REJECTED &&
            decision.selectedOption == "DEFER"
        ) {
            store.update { state ->
                dismissDecision(state, decision, run)
            }
            return
        }
        // A recovery approval skips these checks. An ordinary one must be approved, no longer
        // required and not expired, with a missing expiresAt counting as unexpired.
        if (
            !recoveryApproval && (view.approvalState != ApprovalStateDto.APPROVED ||
                view.decisionRequired ||
                view.expiresAt?.let { Instant.parse(it) <= Instant.parse(now()) } == true)
        ) return
        if (
            decision.selectedOption != "APPROVE_EXACT_TRELLO_PUBLICATION" ||
            !decisions.matchesTrelloAction(decision, run) ||
            run.mission.authority != config.authority
        ) {
            store.update { state ->
                dismissDecision(state, decision, run)
            }
            return
        }
        // A missing item or a changed card hash dismisses the decision.
        val item = store.read().items.singleOrNull { it.itemId == run.mission.itemId }
        if (item?.cardHash != run.mission.cardHash) {
            store.update { state ->
                dismissDecision(state, decision, run)
            }
            return
        }
        if (Duration.between(Instant.parse(run.startedAt), Instant.parse(now())).toMillis() >=
            run.mission.contract.budget.timeBudgetMs
        ) {
            // Only the run is blocked; the decision is left as it is.
            store.saveRun(
                run.copy(
                    updatedAt = now(),
                    state = DeliveryState.BLOCKED_INTERNAL,
                    blocker = DeliveryBlocker(
                        DeliveryState.BLOCKED_INTERNAL,
                        "Publication cannot renew the frozen time budget",
                    ),
                ))
            return
        }
        // The run goes back to IN_PROGRESS with no blocker, so the next runOnceClaimed selects it
        // as a pending publication and execute publishes it.
        store.update { state ->
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id) it.copy(
                        updatedAt = now(),
                        state = DeliveryState.IN_PROGRESS,
                        blocker = null,
                    ) else it
                },
            )
        }
    }

    // Asks a worker role for a proposal and records it on the stored run. ARCHITECT and BUILDER
    // receive retained repair feedback, newest attempt first, plus test feedback inherited from a
    // predecessor. Every role also gets the caller's feedback and the current blocker reason, with
    // blank and repeated parts removed. A BLOCKED verdict is BLOCKED_INTERNAL for any role.
    // ARCHITECT and BUILDER must APPROVE or fail retryably; reviewers leave the verdict to the
    // caller.
    private fun propose(
        run: DeliveryRun,
        role: WorkerRole,
        feedback: String = ""
    ): DeliveryRun {
        val retained = if (role in setOf(
                WorkerRole.ARCHITECT,
                WorkerRole.BUILDER
            ) && run.repairCount > 0
        ) {
            (run.repairCount downTo 1).mapNotNull { attempt ->
                val ref = repairFeedbackArtifact(run.copy(repairCount = attempt))
                // An attempt without a stored feedback file is skipped rather than failing.
                if (!store.artifactExists(ref)) return@mapNotNull null
                val values = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(ref))
                // Retained feedback must belong to this exact run, mission and attempt, and to a step before COMMIT
                require(values.keys == setOf(
                    "runId", "missionHash", "repairCount", "failedStep", "reason"
                ) && values["runId"] == run.id && values["missionHash"] ==
                    deliveryHash(deliveryJson.encodeToString(run.mission)) &&
                    values["repairCount"] == attempt.toString() &&
                    DeliveryStep.valueOf(checkNotNull(values["failedStep"])).ordinal <
                    DeliveryStep.COMMIT.ordinal
                ) {
                    "Repair feedback must retain the exact frozen run, mission and bounded attempt"
                }
                attempt to checkNotNull(values["reason"])
            }.joinToString("\n") { (attempt, reason) ->
                "Previous repair attempt $attempt failed: $reason"
            }
        } else ""
        val inherited = if (role in setOf(
                WorkerRole.ARCHITECT, WorkerRole.BUILDER
            )
        ) inheritedTestFeedback(run) else ""
        val actualFeedback = listOf(
            feedback, retained, inherited, run.blocker?.reason.orEmpty()
        ).filter(String::isNotBlank).distinct().joinToString("\n")
        val receipt = workers.propose(run, role, actualFeedback)
        // The record is built on the freshly stored run, so fields set on the argument but not yet
        // saved are missing from the returned value.
        val recorded = latest(run.id).let { latest ->
            latest.copy(
                workerRunIds = (latest.workerRunIds + receipt.agentRunId).distinct(),
                workerArtifacts = latest.workerArtifacts + (role.name to workerArtifact(run, role))
            )
        }.also(store::saveRun)
        if (receipt.proposal.verdict == "BLOCKED") throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "$role cannot satisfy frozen acceptance: ${receipt.proposal.findings.joinToString("; ")}"
        )
        if (role in setOf(
                WorkerRole.ARCHITECT,
                WorkerRole.BUILDER
            ) && receipt.proposal.verdict != "APPROVE"
        ) throw DeliveryGate(
            DeliveryState.FAILED_RETRYABLE, "$role requested a bounded revision: " +
                reviewFeedback(receipt), true
        )
        return recorded
    }

    // Keyed by repairCount, so each repair attempt has its own file.
    private fun repairFeedbackArtifact(run: DeliveryRun) = "Runs/${run.id}/repair-feedback-${run.repairCount}.json"

    // Records why an attempt failed, bound to run id, mission hash, repair count and failed step,
    // with the reason cut to 12000 characters. The file is write-once: rewriting identical content
    // is allowed, and different content throws. checkNotNull fails when the run has no blocker.
    private fun saveRepairFeedback(run: DeliveryRun, step: DeliveryStep) {
        val body = deliveryJson.encodeToString(
            mapOf(
                "runId" to run.id,
                "missionHash" to deliveryHash(deliveryJson.encodeToString(run.mission)),
                "repairCount" to run.repairCount.toString(),
                "failedStep" to step.name,
                "reason" to checkNotNull(run.blocker).reason.take(12_000)
            )
        )
        val ref = repairFeedbackArtifact(run)
        require(!store.artifactExists(ref) || store.readArtifact(ref) == body) {
            "A bounded repair cannot replace its original failure feedback"
        }
        store.saveArtifact(ref, body)
    }

    // Joins the summary and findings and cuts the result to 12000 characters.
    private fun reviewFeedback(receipt: DeliveryWorkerReceipt) =
        (receipt.proposal.summary + "; " + receipt.proposal.findings.joinToString("; ")).take(
            12_000
        )

    // Returns a predecessor's test diagnostics for a continuation. It returns empty when there is
    // no parent, or when the parent has no failing receipt and none of the three restored or
    // refused shapes. The parent must be a different run with the same item, base commit, model,
    // scope and test commands, and no commit or pull request; otherwise require throws.
    internal fun inheritedTestFeedback(run: DeliveryRun): String {
        val parentId = run.continuationOf ?: return ""
        val parent = store.read().runs.single { it.id == parentId }
        val refusedWithTests = DeliveryWorkerRuntime.isTestedContextRefusal(parent)
        val feedback = parent.testReceipts.lastOrNull { it.exitCode != 0 }
        if (feedback == null && !DeliveryWorkerRuntime.isRestoredFailedExecution(
                parent
            ) && !DeliveryWorkerRuntime.isRestoredCompilerRefusal(parent) && !refusedWithTests
        ) return ""
        require(
            parent.id != run.id && parent.mission.itemId == run.mission.itemId &&
                parent.mission.sourceBaseSha == run.mission.sourceBaseSha &&
                parent.mission.contract.modelId == run.mission.contract.modelId &&
                parent.mission.contract.scopePaths == run.mission.contract.scopePaths &&
                parent.mission.contract.testCommands == run.mission.contract.testCommands &&
                parent.sourceFinalSha == null && parent.pullRequest == null
        ) {
            "Inherited diagnostics require the exact unpublished same-item source, model and test scope"
        }
        if (refusedWithTests) return "Historical predecessor $parentId passed its original confined " +
            "tests but its next reviewer input was refused. These exact observations are " +
            "provenance, not current acceptance; the new run must execute and independently " +
            "review again: ${DeliveryWorkerRuntime.testReceiptContext(parent.testReceipts)}"
        return "Historical predecessor $parentId failed; this is read-only diagnostic context, " +
            "not current acceptance: " + when {
            // A failing receipt on the parent comes first. Otherwise restored executions at BUILD,
            // or with a retained generated-test failure, use the failed-execution path, and
            // everything else uses the compiler path.
            feedback != null -> testFeedback(parent, feedback)
            DeliveryWorkerRuntime.isRestoredFailedExecution(parent) &&
                    (parent.currentStep == DeliveryStep.BUILD ||
                        DeliveryTestSandbox(config, store).hasRetainedGeneratedTestFailure(parent)
                    ) -> retainedFailedExecutionFeedback(parent)
            else -> retainedCompilerFeedback(parent)
        }
    }

    // Rebuilds the parent run's failed-test feedback, checking each failure against its
    // recorded repair feedback and its isolated execution receipts.
    private fun retainedFailedExecutionFeedback(parent: DeliveryRun): String {
        // The id is restricted to this character set and length before it is used in artifact
        // paths and directory listings.
        require(parent.id.matches(Regex("[A-Za-z0-9-]{1,128}")))
        // Looks for the test artifact of every contract command at every attempt from 0 to
        // repairCount. Missing files and passing results are skipped, and a failure must exit 1
        // with one output per executed command.
        val failures = (0..parent.repairCount).flatMap { attempt ->
            parent.mission.contract.testCommands.mapNotNull { command ->
                val ref = "Artifacts/${parent.id}/test-${deliveryHash(command.joinToString("\u001e"))}-$attempt.json"
                if (!store.artifactExists(ref)) return@mapNotNull null
                val text = store.readArtifact(ref)
                val decoded = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(text)
                require(decoded.requestedCommand == command)
                if (decoded.exitCode == 0) return@mapNotNull null
                require(decoded.exitCode == 1 && decoded.outputs.isNotEmpty() &&
                    decoded.executedCommands.size == decoded.outputs.size)
                val bound = "full artifact=$ref; sha256=${deliveryHash(text)}"
                // A failure at attempt n below repairCount must be quoted, with artifact path and
                // hash, in repair-feedback-(n+1); a failure at the last attempt must appear in the
                // parent's blocker. diagnosticFeedback writes that same full-artifact and sha256
                // text.
                val source = if (attempt < parent.repairCount) {
                    store.readArtifact("Runs/${parent.id}/repair-feedback-${attempt + 1}.json")
                } else parent.blocker?.reason.orEmpty()
                require(bound in source) { "Inherited failures must retain original hash-bound diagnostic provenance" }
                Triple(decoded, ref, deliveryHash(text))
            }
        }
        // Between one and three failures may be inherited.
        require(failures.isNotEmpty() && failures.size <= 3)
        val records = Files.list(store.root.resolve("Artifacts/${parent.id}")).use { stream ->
            stream.filter(::isExecutionReceipt).toList()
        }
        // The parent's artifact directory must hold between 1 and 512 execution receipts.
        require(records.size in 1..512)
        val receipts = records.map { deliveryJson.decodeFromString<DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt>(store.readArtifact("Artifacts/${parent.id}/${it.fileName}")) }
        // Each executed command and its output must match exactly one retained execution receipt;
        // zero or two matches refuse the inheritance.
        failures.forEach { (test) -> test.executedCommands.zip(test.outputs).forEach { (command, output) ->
            require(receipts.count { it.command == command && it.output == output } == 1) {
                "Inherited diagnostics require every exact original compiler and generated-test execution"
            }
        } }
        return failures.joinToString("\n") { (test, ref, hash) -> diagnosticFeedback(test, ref, hash) }
    }

    // Rebuilds the parent run's compiler failure feedback from its single compile command.
    private fun retainedCompilerFeedback(parent: DeliveryRun): String {
        // The contract must have exactly one compile command, and only its first-attempt artifact
        // is read. That artifact must be a lone compiler invocation that exited 1 with error
        // output and no test summary.
        val compilerCommand = parent.mission.contract.testCommands.single { command -> command.any { it.endsWith(":compileKotlin") } }
        val ref = "Artifacts/${parent.id}/test-${deliveryHash(compilerCommand.joinToString("\u001e"))}-0.json"
        val text = store.readArtifact(ref)
        val failed = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(text)
        require(failed.requestedCommand == compilerCommand && failed.executedCommands.size == 1 &&
            failed.outputs.size == 1 && failed.exitCode == 1 &&
            failed.outputs.single().exitCode == 1 && failed.summary == null &&
            failed.executedCommands.single().contains("org.jetbrains.kotlin.cli.jvm.K2JVMCompiler") &&
            failed.outputs.single().stderrRedacted.orEmpty().contains("error:")) {
            "Inherited compiler context requires the sole original failed compiler, not successful or generated test execution"
        }
        require(parent.id.matches(Regex("[A-Za-z0-9-]{1,128}")))
        val records = Files.list(store.root.resolve("Artifacts/${parent.id}")).use { stream ->
            stream.filter(::isExecutionReceipt).toList()
        }
        require(records.size in 1..512)
        val receipts = records.map {
            deliveryJson.decodeFromString<DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt>(
                store.readArtifact("Artifacts/${parent.id}/${it.fileName}")
            )
        }
        // The compiler's command and output must match exactly one retained execution receipt.
        require(receipts.count { it.command == failed.executedCommands.single() && it.output == failed.outputs.single() } == 1) {
            "Inherited compiler output must retain its exact isolated native execution binding"
        }
        return diagnosticFeedback(failed, ref, deliveryHash(text))
    }

    // Resolves the receipt's absolute artifact path relative to the store root. The artifact must
    // lie in this run's directory, hash to the receipt's value and agree with the receipt on
    // command, executed commands, summary and exit code before its diagnostics are used.
    private fun testFeedback(run: DeliveryRun, receipt: DeliveryTestReceipt): String {
        val artifact = java.nio.file.Path.of(receipt.artifactPath)
        val ref = store.root.relativize(artifact).toString()
        require(artifact.isAbsolute && ref.startsWith("Artifacts/${run.id}/")) {
            "Repair diagnostics must remain in the exact current run's artifact directory"
        }
        val text = store.readArtifact(ref)
        require(deliveryHash(text) == receipt.artifactHash) {
            "Repair diagnostics must come from the exact current native test artifact"
        }
        val decoded = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(text)
        require(decoded.requestedCommand == receipt.command &&
            decoded.executedCommands == receipt.executedCommands &&
            decoded.summary == receipt.summary && decoded.exitCode == receipt.exitCode) {
            "Repair diagnostics must match the exact native command, executed commands, summary and exit"
        }
        return diagnosticFeedback(decoded, ref, receipt.artifactHash)
    }

    // Each part is cut separately: stderr to 6000 characters, and failures, stdout and summary to
    // 1000 each. The trailing artifact path and hash are the text retainedFailedExecutionFeedback
    // later searches for.
    private fun diagnosticFeedback(decoded: DeliveryConfinedTestResult, ref: String, hash: String): String =
        "native diagnostics=exitCode=${decoded.exitCode}; " +
            "stderr=${decoded.outputs.mapNotNull { it.stderrRedacted }.filter(String::isNotBlank).joinToString("\n").take(6_000)}; " +
            "failures=${decoded.summary?.failures.orEmpty().joinToString("\n").take(1_000)}; " +
            "stdout=${decoded.outputs.mapNotNull { it.stdoutRedacted }.filter(String::isNotBlank).joinToString("\n").take(1_000)}; " +
            "summary=${deliveryJson.encodeToString<DeliveryExecutedTestSummary?>(decoded.summary).take(1_000)}; " +
            "command=${decoded.requestedCommand}; full artifact=$ref; sha256=$hash"

    // Reads the receipt from the artifact recorded for the role; checkNotNull fails when that role
    // has not proposed on this run.
    private fun receipt(run: DeliveryRun, role: WorkerRole): DeliveryWorkerReceipt {
        return deliveryJson.decodeFromString(
            DeliveryWorkerReceipt.serializer(),
            store.readArtifact(checkNotNull(run.workerArtifacts[role.name])),
        )
    }

    // Builds one evidence record per applicable criterion with no human or external gate, with an
    // id derived from run, criterion and final commit so records are reused across passes. SOURCE
    // always yields a record. CI yields one only after successful CI with runs, and TEST and BUILD
    // only with a passing receipt on the tested snapshot. Other kinds yield none.
    private fun evidence(run: DeliveryRun): DeliveryRun {
        val sha = checkNotNull(run.sourceFinalSha)
        val records =
            run.mission.contract.acceptance
                .filter { it.applicable && it.humanGate == null && it.externalGate == null }
                .mapNotNull { criterion ->
                    val id = "delivery-evidence-" + "${run.id}:${criterion.id}:$sha".deliveryHash().take(30)
                    // Evidence already recorded for this criterion and commit is reused as is.
                    run.evidence.singleOrNull { it.id == id }?.let { return@mapNotNull it }
                    // BUILD criteria accept passing compile receipts. All other kinds accept
                    // passing non-compile receipts whose summary proves the contract. Both must be
                    // on the tested snapshot.
                    val tests = run.testReceipts.filter { receipt ->
                        receipt.exitCode == 0 &&
                            receipt.snapshotHash == run.testedSnapshotHash &&
                            when (criterion.evidenceKind) {
                                "BUILD" -> receipt.command.any { it.endsWith(":compileKotlin") }
                                else -> receipt.command.none { it.endsWith(":compileKotlin") } &&
                                    receipt.summary?.proves(run.mission.contract) == true
                            }
                    }
                    val test = tests.firstOrNull()
                    val parts = when (criterion.evidenceKind) {
                        "SOURCE" -> EvidenceParts(
                            store.saveArtifact(
                                "Artifacts/${run.id}/source.json",
                                deliveryJson.encodeToString(
                                    mapOf(
                                        "commitSha" to sha,
                                        "changedPaths" to run.changedPaths.joinToString(","),
                                        "snapshotHash" to checkNotNull(run.testedSnapshotHash),
                                        "independentReview" to run.independentReviewApproved.toString(),
                                    ),
                                ),
                            ).toString(),
                            ProofLevel.SOURCE_COMPLETE,
                            emptyList(),
                            null,
                            null,
                            "SOURCE_INSPECTION",
                        )
                        "CI" -> {
                            if (run.ciState != "SUCCESS" || run.ciRuns.isEmpty()) return@mapNotNull null
                            EvidenceParts(
                                store.saveArtifact(
                                    "Artifacts/${run.id}/ci-acceptance.json",
                                    deliveryJson.encodeToString(
                                        mapOf(
                                            "headSha" to sha,
                                            "runIds" to run.ciRuns.joinToString(","),
                                            "state" to run.ciState,
                                        ),
                                    ),
                                ).toString(),
                                ProofLevel.TEST_PROVEN,
                                emptyList(),
                                null,
                                null,
                                "GITHUB_CI",
                            )
                        }
                        "TEST", "BUILD" -> {
                            // Every matching receipt's artifact must still hash as recorded, and
                            // the first receipt supplies the command and exit code for the record.
                            if (test == null) return@mapNotNull null
                            // The frozen test artifacts must still match the hashes recorded in their receipts.
                            tests.forEach { receipt ->
                                require(Files.readAllBytes(Path.of(receipt.artifactPath))
                                    .deliveryHash() == receipt.artifactHash) {
                                    "Underlying frozen test receipt changed"
                                }
                            }
                            EvidenceParts(
                                store.saveArtifact(
                                    "Artifacts/${run.id}/tests-${criterion.id}.json",
                                    deliveryJson.encodeToString(ListSerializer(DeliveryTestReceipt.serializer()), tests),
                                ).toString(),
                                ProofLevel.TEST_PROVEN,
                                test.command,
                                test.exitCode,
                                null,
                                "TEST_COMMAND",
                            )
                        }
                        else -> return@mapNotNull null
                    }
                    val (artifact, level, command, exit, observation, sourceType) = parts
                    DeliveryEvidence(
                        id = id,
                        itemId = run.mission.itemId,
                        missionId = run.mission.id,
                        runId = run.id,
                        criterionIds = listOf(criterion.id),
                        sourceBaseSha = run.mission.sourceBaseSha,
                        sourceFinalSha = sha,
                        branch = run.mission.branch,
                        cardHash = run.mission.cardHash,
                        proofLevel = level,
                        kind = criterion.evidenceKind,
                        passed = true,
                        observedAt = now(),
                        provenance = Provenance(
                            sourceType = sourceType,
                            sourcePathOrId = artifact,
                            sourceShaOrVersion = sha,
                            observedAt = now(),
                        ),
                        artifactPath = artifact,
                        artifactHash = Files.readAllBytes(Path.of(artifact)).deliveryHash(),
                        testCommand = command,
                        exitCode = exit,
                        pullRequest = run.pullRequest,
                        ciRun = run.ciRuns.joinToString(","),
                        runtimeObservation = observation,
                        executedTestCount = if (criterion.evidenceKind == "TEST") {
                            // Example: two proving receipts with 12 and 30 successes give 42
                            // executed tests; kinds other than TEST record 0.
                            tests.sumOf { it.summary?.succeeded ?: 0L }
                        } else 0L,
                        passedTestCases = if (criterion.evidenceKind == "TEST") {
                            tests.flatMap { it.summary?.passedCases.orEmpty() }.distinct()
                        } else emptyList(),
                        testedSnapshotHash = run.testedSnapshotHash,
                    )
                }
        // Every record, reused ones included, is passed to store.recordEvidence on each call.
        records.forEach(store::recordEvidence)
        // Reused entries are also in records, so distinctBy drops the duplicates; on a clash the
        // copy already in run.evidence is kept.
        return run.copy(evidence = (run.evidence + records).distinctBy { it.id })
    }

    // Requests a DEFER-or-retry decision for a BLOCKED_HUMAN run that has a reason and no pending
    // publication. It does nothing when a Git or PR approval for this run already names the
    // blocker.
    private fun queueDecision(run: DeliveryRun) {
        if (run.state != DeliveryState.BLOCKED_HUMAN) return
        val reason = run.blocker?.reason ?: return
        if (run.pendingTrelloPublication != null) return
        // A pending independent Git or PR approval for this run already covers the blocker.
        if (store.read().decisions.any {
                it.runId == run.id &&
                    it.gitAction != null &&
                    reason == "Independent approval required for ${it.gitAction.action}; decision=${it.id}"
            }
        ) return
        if (store.read().decisions.any {
                it.runId == run.id &&
                    it.pullRequestAction != null &&
                    reason == "Independent approval required for CREATE_PR; decision=${it.id}"
            }
        ) return
        // Stable per run, step, attempt, repair count and reason.
        val id = "delivery-decision-" + deliveryHash(
            "${run.id}:${run.currentStep}:${run.attempt}:${run.repairCount}:$reason"
        ).take(28)
        // The id hashes run, step, attempt, repair count and reason, so the same blocked situation
        // produces the same id on every call.
        decisions.request(DeliveryDecision(
            id = id,
            itemId = run.mission.itemId,
            decisionRequired = "Confirm required prerequisites are supplied, then retry without changing the frozen mandate",
            whyNow = reason,
            options = listOf("DEFER", "RETRY_WITHIN_FROZEN_AUTHORITY"),
            recommendedOption = "DEFER",
            recommendationReason = "Only this bounded item remains blocked",
            evidence = run.evidence.map { it.id },
            risk = run.mission.contract.risk,
            itemsUnlocked = listOf(run.mission.itemId),
            effectIfDeferred = "Preserve zero-unapproved-spend and continue independently executable work",
            requestedBy = config.authority.actorId,
            missionId = run.mission.id,
            runId = run.id,
        ))
    }

    // Adds the restoration operation only when no operation with this key exists. An existing one
    // must be for the same predecessor, the TEST step and the same request, with status STARTED or
    // COMPLETED, and the stored predecessor must be unchanged.
    private fun restoreTestedContinuationFromPredecessor(
        predecessor: DeliveryRun,
        requestHash: String,
        operation: DeliveryOperation,
        key: String,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState {
        require(state.runs.single { it.id == predecessor.id } == predecessor)
        val existing = state.operations.singleOrNull { it.key == key }
        require(
            existing == null ||
                existing.runId == predecessor.id &&
                existing.step == DeliveryStep.TEST &&
                existing.requestHash == requestHash &&
                existing.status in setOf("RESTORATION_STARTED", "RESTORATION_COMPLETED")
        )
        return if (existing == null) state.copy(operations = state.operations + operation) else state
    }

    private fun restoreTestedContinuationOperationCompleted(
        predecessor: DeliveryRun,
        key: String,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState {
        require(state.runs.single { it.id == predecessor.id } == predecessor)
        return state.copy(operations = state.operations.map {
            if (it.key != key) it else it.copy(
                status = "RESTORATION_COMPLETED",
                receipt = "Only verified owned generated source restored; original run, deadline, successful tests and all usage retained unchanged"
            )
        })
    }

    /** Dismisses a decision from the queue and records it as applied on its run. */
    private fun dismissDecision(state: DeliveryRuntimeState, decision: DeliveryDecision, run: DeliveryRun): DeliveryRuntimeState =
        state.copy(
            decisions = state.decisions.filterNot { it.id == decision.id },
            runs = state.runs.map { if (it.id == run.id) it.copy(appliedDecisionIds = it.appliedDecisionIds + decision.id) else it },
        )

    /** Isolated execution receipts retained beside a run's artifacts. */
    private fun isExecutionReceipt(path: Path): Boolean =
        path.fileName.toString().matches(Regex("container-execution-[0-9a-f]{32}\\.json"))

    /** Parts of one evidence record, in the order the record is built from them. */
    private data class EvidenceParts(
        val artifact: String,
        val level: ProofLevel,
        val command: List<String>,
        val exit: Int?,
        val observation: String?,
        val sourceType: String,
    )
}
