package app.host.delivery

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.encodeToString

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    private val repository: DeliveryRepositoryPort,
    private val workers: DeliveryWorkerPort,
    internal val now: () -> String = { Instant.now().toString() }
) {

    private fun requireContinuationRequest(
        predecessor: DeliveryRun,
        request: DeliveryAdmissionContinuationRequest
    ) {
        requireReadOnlyAdmissionSource(predecessor)
        val authorisationRef = request.authorisationRef
        // Every field must match or the request is sent to a human. The predecessor's id and this
        // operator, the hash of the predecessor's frozen mission, and the hash of the stored
        // authorisation artifact.
        if (request.predecessorRunId != predecessor.id ||
            request.operatorId != config.authority.operatorId ||
            request.predecessorMissionHash != deliveryHash(deliveryJson.encodeToString(predecessor.mission)) ||
            deliveryHash(store.readArtifact(authorisationRef)) != request.authorisationSha256
        ) throw DeliveryGate(
            DeliveryState.BLOCKED_HUMAN,
            "Continuation request does not bind the operator, authorisation and frozen predecessor"
        )
        // Card hash reconciliation is allowed only when the predecessor is a pristine admission.
        requireFrozenAdmission(predecessor, allowCardHashReconciliation = pristineAdmission(predecessor))
        val elapsed = Duration.between(Instant.parse(predecessor.startedAt), Instant.parse(now())).toMillis()
        // Continuing is allowed only once the predecessor's time budget is spent. For example,
        // with a budget of 3600000 ms and 3599999 ms elapsed, this throws; at exactly 3600000 it
        // passes. The same boundary is used in admissionHistoryIds. now() must return an ISO-8601
        // instant, or Instant.parse throws.
        if (elapsed < predecessor.mission.contract.budget.timeBudgetMs) throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "An unexpired admission must retain its original budget through retry-admission"
        )
    }

    private fun requireReadOnlyAdmissionSource(predecessor: DeliveryRun) {
        // Preserved pre-execution failures are recognised only when an operation policy is
        // configured and this configuration owns the predecessor's execution.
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
        // A pristine admission needs no recovery verification and returns with no further checks.
        if (!pristineAdmission(predecessor)) {
            val completedExpiredPublication = completedExpiredPublicationOriginal(predecessor)
            val architectRefusal = predecessor.blocker?.type == DeliveryState.BLOCKED_INTERNAL &&
                predecessor.blocker.reason.startsWith("ARCHITECT cannot satisfy frozen acceptance:")
            val architectRevision = predecessor.blocker?.type == DeliveryState.FAILED_RETRYABLE &&
                predecessor.blocker.reason.startsWith("ARCHITECT requested a bounded revision:")
            val proposalFailure = predecessor.blocker?.type == DeliveryState.FAILED_RETRYABLE &&
                predecessor.blocker.reason.startsWith("Canonical delivery proposal execution failed:")
            // Reservations were taken, but no worker run or artifact was recorded.
            val durableProposalFailure = proposalFailure &&
                predecessor.workerArtifacts.isEmpty() && predecessor.workerRunIds.isEmpty() &&
                predecessor.workerReservations.isNotEmpty()
            // Repairs are exhausted with exactly one worker run and only the ARCHITECT artifact.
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
            // The run stopped at BUILD with repairs exhausted. Its changed paths are non-empty and
            // all within the frozen scope.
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
            val restoredProposal = completedExpiredPublication != null || restoredContextRefusal ||
                restoredCompilerRefusal || restoredExecutionFailure ||
                DeliveryWorkerRuntime.isRestoredBuilderProposalRefusal(predecessor) ||
                DeliveryWorkerRuntime.isRestoredBuilderVerdictRefusal(predecessor) ||
                durableAdmissionFailure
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
                // A completed expired publication is verified through the original run it yields,
                // not through the predecessor.
                if (completedExpiredPublication != null) workers.verifyUnimplementedRecovery(completedExpiredPublication)
                else if (unimplementedBuilderVerdictRefusal) workers.verifyUnimplementedRecovery(predecessor)
                else workers.verifyReadOnlyRecovery(predecessor)
                repository.verifyReadOnlyRecovery(predecessor)
                return
            }
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Only a pristine, read-only pre-source or verified baseline-restored bounded proposal refusal can continue"
            )
        }
    }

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
        // A differing archived original fails with IllegalArgumentException, not a DeliveryGate.
        // An identical one lets a repeat of the same restoration proceed.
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
        store.update { state -> applyRestorationStart(predecessor, requestHash, operation, key, state) }
        // If restoring throws, the started operation stays recorded without a completion.
        repository.restoreTestedSource(predecessor, workers::testedSourceRestorer)
        workers.verifyTestedRecovery(predecessor)
        repository.verifyReadOnlyRecovery(predecessor)
        // Completion is recorded only after both the tested and the read-only recovery are
        // verified again on the restored source.
        store.update { state -> applyRestorationComplete(predecessor, key, state) }
    }

    // Every retired predecessor must itself prove expiry plus read-only/pre-build cleanup.
    internal fun admissionHistoryIds(state: DeliveryRuntimeState, run: DeliveryRun): Set<String> {
        // Seeded with the run itself, so a chain that loops back to it is caught as a cycle.
        val visited = linkedSetOf(run.id)
        var current = run
        while (true) {
            val predecessorId = current.continuationOf ?: return visited
            // A missing predecessor or a duplicate run id are both conflicts.
            val predecessor = state.runs.singleOrNull { it.id == predecessorId }
                ?: throw DeliveryGate(
                    DeliveryState.STATE_CONFLICT,
                    "Continuation history has no exact canonical predecessor"
                )
            // The reservation is keyed by the predecessor's id and the successor's request hash.
            val reservation = "admission-continuation:${predecessorId}:${current.continuationRequestHash}"
            val operation = state.operations.singleOrNull {
                it.key == reservation && it.runId == current.id &&
                    it.step == DeliveryStep.DISCOVER &&
                    it.requestHash == current.continuationRequestHash &&
                    it.status == "ADMITTED_NEW_CONTINUATION"
            }
            // visited.add returns false on a repeated id, which marks a cycle. Item and card are
            // compared with the starting run, so the whole chain must share them.
            if (!(visited.add(predecessor.id) && current.continuationRequestHash != null &&
                    operation != null &&
                    predecessor.mission.itemId == run.mission.itemId &&
                    predecessor.mission.cardId == run.mission.cardId)
            ) throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Continuation history is cyclic, unaudited or belongs to another canonical item"
            )
            // The pristine flag is passed as allowCardHashReconciliation, as in
            // requireContinuationRequest.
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

}
