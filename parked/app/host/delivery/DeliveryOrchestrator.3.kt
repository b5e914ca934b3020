package app.host.delivery

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    internal val trello: DeliveryTrelloPort,
    internal val github: DeliveryGitHubPort,
    private val workers: DeliveryWorkerPort,
    private val compiler: DeliveryMissionCompiler,
    internal val now: () -> String
) {
    /**
     * Continues a predecessor run: checks the stored request, reconciles items against current truth,
     * compiles a fresh continuation run and executes it under the repository lease.
     */
    private suspend fun continueAdmissionClaimed(
        runId: String,
        requestRef: String,
        checkoutLease: DeliveryCheckoutLease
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
        // The hash comes from the decoded request after re-encoding, not from the raw artifact
        // text. Two texts that decode to the same request therefore share one hash.
        val requestHash = deliveryHash(deliveryJson.encodeToString(request))
        // singleOrNull rejects both a missing predecessor and duplicate runs with that id.
        val predecessor = store.read().runs.singleOrNull { it.id == runId } ?: throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Continuation requires one exact existing predecessor"
        )
        requireContinuationRequest(predecessor, request)
        // A replay with the same request hash returns the existing continuation without executing
        // it again. A different hash means another authorisation already claimed this predecessor,
        // so it conflicts.
        store.read().runs.singleOrNull { it.continuationOf == runId }?.let { existing ->
            if (existing.continuationRequestHash != requestHash) {
                throw DeliveryGate(
                    DeliveryState.STATE_CONFLICT,
                    "A predecessor already has a differently authorised continuation"
                )
            }
            existing
        } ?: run {
            requireExclusiveAdmission(store.read(), runId)
            store.read().runs.forEach(workers::recover)
            // A null claim means another holder has the ticket lease. `use` releases the claim
            // when this block ends, including when it throws.
            val ticket = store.claimItem(predecessor.mission.itemId) ?: throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Canonical ticket lease is already held"
            )
            ticket.use {
                withRepositoryLease(checkoutLease) {
                    val cards = trello.currentCards()
                    val observation = github.sourceObservation()
                    val mainSha =
                        observation["mainSha"] ?: throw DeliveryGate(
                            DeliveryState.STATE_CONFLICT,
                            "Continuation requires current canonical main truth"
                        )
                    // The store is read again after the Trello and GitHub calls, because those
                    // calls can take a while and other admissions may land meanwhile. The
                    // authorisation artifact's hash is also checked again here.
                    store.controls()
                    val state = store.read()
                    requireExclusiveAdmission(state, runId)
                    val current = state.runs.single { it.id == runId }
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
                    if (DeliveryWorkerRuntime.isTestedContextRefusal(predecessor)) {
                        restoreTestedContinuationSource(predecessor, requestHash)
                    }
                    // Runs from the predecessor's admission history are left out of the reconciliation.
                    val start = admissionHistoryIds(state, predecessor)
                    val retained = state.runs.filterNot { it.id in start }
                    val items = reconcileItems(cards, mainSha, state.copy(runs = retained))
                    // The item must still have the predecessor's card id and be executable now.
                    // Another card for the same item is refused.
                    val item = items.singleOrNull {
                        it.itemId == predecessor.mission.itemId
                    }?.takeIf {
                        it.cardId == predecessor.mission.cardId && it.executableNow
                    } ?: throw DeliveryGate(
                        DeliveryState.STATE_CONFLICT,
                        "Continuation requires the same currently executable canonical item"
                    )
                    val selected =
                        DeliveryWorkSelector().select(listOf(item))
                            ?: throw DeliveryGate(
                                DeliveryState.STATE_CONFLICT,
                                "Current product truth did not admit the continuation"
                            )
                    val compiled =
                        compiler.compile(
                            selected,
                            config,
                            mainSha,
                            DeliveryMissionCompiler.branchFor(item.itemId, item.cardHash) +
                                "-recovery-" + requestHash.take(12)
                        )
                    // The mission id and the run id below are derived from runId, the request hash
                    // and the compiled id. Replaying the same request gives the same ids, so the
                    // duplicate check in the update catches it.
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
                            createdAt = admittedAt,
                            updatedAt = admittedAt,
                            continuationOf = runId,
                            continuationRequestHash = requestHash
                        )
                    val operation =
                        DeliveryOperation(
                            key = "admission-continuation:$runId:$requestHash",
                            runId = continuation.id,
                            step = DeliveryStep.DISCOVER,
                            idempotencyKey = requestHash,
                            status = "ADMITTED_NEW_CONTINUATION",
                            message =
                                "Predecessor retained unchanged; fresh canonical truth " +
                                    "and a distinct bounded execution identity compiled"
                        )
                    // This check runs inside the update because the store can change between the
                    // read above and this write. The matching operation key or run id also blocks
                    // a second admission of the same request.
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
                    // Execution runs while the ticket lease and the repository lease are both
                    // still held.
                    execute(continuation)
                }
            }
        }
    }
}
