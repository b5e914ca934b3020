package app.host.delivery

import java.time.Duration
import java.time.Instant

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    internal val now: () -> String,
) {
    // Maps each predecessor run id to the artifact ref of its authorised continuation request.
    private fun continuationRequests(refs: List<String>): Map<String, String> {
        // An empty list returns before any authority check or store access.
        if (refs.isEmpty()) return emptyMap()
        store.controls()
        config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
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
            // A continuation already carrying the same re-encoded request hash is accepted again;
            // only a different request conflicts.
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
        // associate keeps only the last ref for a repeated predecessor, so a size shortfall means
        // two refs named the same run. The second check stops two predecessors sharing one item.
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
        if (state.runs.any {
                // The run being retried is excluded, and only runs that have not yet reached CI
                // block admission.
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

    internal fun requireAdmissionRetry(run: DeliveryRun) {
        requirePristineAdmission(run)
        requireFrozenAdmission(run)
        val budget = run.mission.contract.budget
        // Both timestamps must be ISO-8601 instants, or Instant.parse throws.
        val elapsed = Duration.between(Instant.parse(run.startedAt), Instant.parse(now())).toMillis()
        // A start after now() would give a negative elapsed time and so always fit the time
        // budget, so it is refused as a conflict instead.
        if (elapsed < 0L) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Frozen admission start time is in the future")
        }
        // All three limits must still have room. With retryLimit 3, attempt 2 and repairCount 0
        // pass, but attempt 3 refuses even with time left.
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
        // Because && binds tighter than ||, the external blocker qualifies only with an operation
        // policy set, owned execution and that exact reason text; the other two states qualify on
        // their own.
        val admittedState = run.state in setOf(DeliveryState.STATE_CONFLICT, DeliveryState.BLOCKED_INTERNAL) ||
            config.operationPolicy != null && config.ownsExecution(run) &&
            run.state == DeliveryState.BLOCKED_EXTERNAL &&
            run.blocker?.reason == "Canonical main object read failed: UNBOUND_WORKTREE: unknown repository, mission or worktree"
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

    private fun requireFrozenAdmission(run: DeliveryRun, allowCardHashReconciliation: Boolean = false) {
        val current = config.activeContract(run.mission.itemId)
        // Reconciliation copies the frozen card hash onto the current contract, so the only
        // difference it can excuse is expectedCardHash. By default, strict equality is required.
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
}
