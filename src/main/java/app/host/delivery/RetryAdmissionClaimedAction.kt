/*
 * Retries a claimed admission run as a suspend function, and every check must pass first. It
 * compares live card and main observations against the run's frozen mission. It confirms that the
 * stored run is unchanged and that admission is exclusive. It then reconciles items with the run's
 * earlier admission chain removed. One store update swaps in an incremented retry run and appends
 * an operation record, and the retry is then handed to orchestrator.execute.
 */
package app.host.delivery

internal class RetryAdmissionClaimedAction(private val orchestrator: DeliveryOrchestrator, private val run: DeliveryRun, private val runId: String) : suspend () -> DeliveryRun {
        override suspend fun invoke(): DeliveryRun {
            val cards = orchestrator.trello.currentCards()
            val observation = orchestrator.github.sourceObservation()
            // A missing mainSha is a conflict, and a moved main is also rejected, because the
            // retry must stay on the frozen base.
            val observedMainSha = observation["mainSha"] ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Admission retry requires current canonical main truth")
            if (observedMainSha != run.mission.sourceBaseSha) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Admission retry cannot replace the frozen canonical main base")
            orchestrator.store.controls(); val currentBeforeReconciliation = orchestrator.store.read()
            orchestrator.requireExclusiveAdmission(currentBeforeReconciliation, runId)
            // single throws if the snapshot holds no run or several runs with this id, and
            // data-class equality catches any field change.
            if (currentBeforeReconciliation.runs.single { current -> current.id == runId } != run) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Admission run changed during current truth reconciliation")
            orchestrator.requireAdmissionRetry(run)
            val admissionChain = orchestrator.admissionHistoryIds(currentBeforeReconciliation, run)
            // Earlier runs of the same admission chain are left out of reconciliation.
            val withoutEarlierRuns = currentBeforeReconciliation.copy(runs = currentBeforeReconciliation.runs.filterNot { it.id in admissionChain })
            // singleOrNull yields null for both a missing and a duplicated item, and the next line
            // rejects either case.
            val items = orchestrator.reconcileItems(cards, observedMainSha, withoutEarlierRuns); val item = items.singleOrNull { it.itemId == run.mission.itemId }
            if (item == null || item.cardId != run.mission.cardId || item.cardHash != run.mission.cardHash || !item.executableNow) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Admission retry requires unchanged executable product truth")
            // This check runs again after the reconciliation calls.
            orchestrator.requireAdmissionRetry(run)
            // For example, attempt 2 with repairCount 0 becomes attempt 3 with repairCount 1,
            // keyed "admission-retry:<runId>:3".
            val retry = run.copy(state = DeliveryState.IN_PROGRESS, attempt = run.attempt + 1, repairCount = run.repairCount + 1, updatedAt = orchestrator.now())
            // The hash covers the pre-retry run.
            val operation = DeliveryOperation("admission-retry:$runId:${retry.attempt}", runId, DeliveryStep.DISCOVER, deliveryHash(deliveryJson.encodeToString(DeliveryRun.serializer(), run)), "ADMITTED_TO_RETRY", "Frozen authority, card, main and budget verified; native source preparation has not yet succeeded")
            orchestrator.store.update { current ->
                require(current.runs.single { it.id == runId } == run) { "Frozen admission run changed before retry" }
                require(current.operations.none { it.key == operation.key }) { "Admission retry operation already exists" }
                current.copy(
                    runs = current.runs.map { if (it.id == runId) retry else it },
                    operations = current.operations + operation,
                )
            }
            // The method's result is whatever orchestrator.execute returns for the retry run.
            return orchestrator.execute(retry)
        }
    }
