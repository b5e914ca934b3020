package app.host.delivery

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    private val board: TrelloDeliveryBoardPort,
    private val repository: DeliveryRepositoryPort,
    private val workers: DeliveryWorkerPort,
    private val compiler: DeliveryMissionCompiler,
    internal val now: () -> String = { Instant.now().toString() },
) {
    // Picks at most one unit of work, in this order: a tested continuation, an expired
    // publication, pending publication, due source work, the selected item, then due CI work.
    // Returns null when none applies.
    private suspend fun runOnceClaimed(
        excluded: Set<String>,
        retryPristineAdmissions: Boolean = false,
        continuations: Map<String, String> = emptyMap(),
        checkoutLease: DeliveryCheckoutLease? = null,
    ): DeliveryRun? {
        checkoutLease?.requireHeld(config.repositoryName)
        store.controls()
        // Recovery can change stored runs, so the state is read again afterwards.
        store.read().runs.forEach(workers::recover)
        val recoverable = store.read()
        if (recoverable.runs.none { it.state in setOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE) && it.currentStep.ordinal < DeliveryStep.CI.ordinal }) {
            // Without active source work, a tested continuation that has no child yet is resumed first.
            recoverable.runs.lastOrNull { it.id in continuations && it.mission.itemId !in excluded && DeliveryWorkerRuntime.isTestedContextRefusal(it) && recoverable.runs.none { child -> child.continuationOf == it.id } }?.let {
                return continueAdmissionClaimed(it.id, continuations.getValue(it.id), checkoutLease)
            }
        }
        if (store.read().runs.any { store.artifactExists(expiredPublicationRef(it)) }) {
            withRepositoryLease(checkoutLease) { releaseExpiredPublicationClaims() }
        }
        executionRuns().lastOrNull {
            // Expired means no changed paths, no test receipts, and elapsed time at or past the
            // budget. For example, startedAt 10:00:00 with now 10:05:00 gives 300000 ms, which
            // meets a 300000 ms budget.
            it.frozenRetryablePublicationCheckpoint()&&it.changedPaths.isEmpty()&&it.testReceipts.isEmpty()&&Duration.between(Instant.parse(it.startedAt),Instant.parse(now())).toMillis()>=it.mission.contract.budget.timeBudgetMs
        }?.let { expired->
            // The expired run is recorded once; an existing record must match it exactly.
            return withRepositoryLease(checkoutLease){
                repository.assertStable(expired)
                val reference = expiredPublicationRef(expired)
                val text = deliveryJson.encodeToString(expired)
                // Writing the same text again is allowed, so a repeated pass is harmless.
                // Different text for the same reference fails the require.
                require(!store.artifactExists(reference) || store.readArtifact(reference) == text)
                store.saveArtifact(reference, text)
                releaseExpiredPublicationClaims()
                store.read().runs.single{it.id==expired.id}
            }
        }
        // Decisions are applied before the state read below, so selection sees their effects.
        applyDecisions()
        val state = store.read()
        val publicationPending = executionRuns(state).lastOrNull {
            it.pendingTrelloPublication != null &&
                (it.state == DeliveryState.IN_PROGRESS || it.retryablePublicationCheckpoint()) &&
                it.mission.itemId !in excluded
        }
        val activeSource = executionRuns(state).lastOrNull {
            it.state in setOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE) &&
                it.currentStep.ordinal < DeliveryStep.CI.ordinal &&
                (it.nextAttemptAt?.let{at->Instant.parse(at)<=Instant.parse(now())}?:true)
        }
        val ciPending = executionRuns(state).lastOrNull{
            it.state==DeliveryState.IN_PROGRESS&&it.currentStep.ordinal>=DeliveryStep.CI.ordinal&&it.mission.itemId!in excluded&&(it.nextAttemptAt?.let{at->Instant.parse(at)<=Instant.parse(now())}?:true)
        }
        val admissions=if(retryPristineAdmissions)state.runs.filter{run->
            val budget=run.mission.contract.budget
            val elapsed=Duration.between(Instant.parse(run.startedAt),Instant.parse(now())).toMillis()
            // Elapsed must fall in [0, budget). A startedAt later than now, or exactly 60000 ms
            // against a 60000 ms budget, is not retried. Both attempt and repairCount must stay
            // below retryLimit.
            run.pristineAdmission()&&run.attempt<budget.retryLimit&&run.repairCount<budget.retryLimit&&elapsed in 0..<budget.timeBudgetMs
        }else emptyList()
        val continuationAdmissions = state.runs.filter {
            it.id in continuations &&
                state.runs.none { child -> child.continuationOf == it.id }
        }
        val admissionIds = (admissions + continuationAdmissions)
            .flatMap { this.admissionHistoryIds(state, it) }
            .toSet()
        val admissionItems=admissions.map{it.mission.itemId}.toSet()
        // Admitted history is left out when the current board is reconciled again.
        val currentItems = if (admissionIds.isEmpty()) {
            state.items
        } else {
            val currentBoard = deliveryJson.decodeFromString<List<TrelloDeliveryCard>>(
                store.readArtifact("Reconciliation/current-board.json")
            )
            reconcileItems(currentBoard, canonicalBaseSha(), state.copy(
                runs = state.runs.filterNot { it.id in admissionIds },
            ))
        }
        val selector = DeliveryWorkSelector()
        // Items that still have unfinished, non-admitted runs are excluded from selection.
        val selection = selector.select(currentItems, excluded + executionRuns(state).filter{it.id !in admissionIds&&it.state!=DeliveryState.DONE&&it.state!=DeliveryState.SUPERSEDED}.map{it.mission.itemId})
        if(publicationPending==null&&activeSource==null&&ciPending==null&&selection==null&&continuationAdmissions.any{it.mission.itemId !in excluded})throw DeliveryGate(DeliveryState.STATE_CONFLICT,"Authorised continuation has no executable current product truth; historical failures were not silently restarted")
        // Worker continuation has precedence over ordinary source work only for its exactly selected mission.
        if(publicationPending==null&&activeSource==null)continuationAdmissions.singleOrNull{it.mission.itemId==selection?.item?.itemId}?.let{return continueAdmissionClaimed(it.id,continuations.getValue(it.id),checkoutLease)}
        selection?.item?.itemId?.takeIf{publicationPending==null&&activeSource==null&&it in admissionItems}?.let{itemId->
            val admission=admissions.single{it.mission.itemId==itemId}
            return retryAdmissionClaimed(admission.id,checkoutLease)
        }
        // Publication outranks source work, which outranks a new selection. Due CI work is taken
        // only when nothing else is available.
        val run = publicationPending ?: activeSource ?: selection?.let {
            val mission = compiler.compile(it, config, canonicalBaseSha(), config.branchFor(it.item.itemId, it.item.cardHash))
            // The id comes from the mission id, so compiling the same mission again finds the
            // earlier run.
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
        // The item is claimed before the repository, and use releases the item claim however
        // execute ends.
        val ticket = store.claimItem(run.mission.itemId)
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT,"Canonical ticket lease is already held")
        return ticket.use{
            // The repository lease is taken here only for source-step work when the caller holds
            // no checkout lease.
            val workerPreparation=checkoutLease==null&&run.pendingTrelloPublication==null&&run.currentStep.ordinal<DeliveryStep.CI.ordinal
            val repoTicket=if(workerPreparation) store.claimRepository(config.repositoryName)?: throw DeliveryGate(DeliveryState.STATE_CONFLICT,"Controlled repository lease is already held")else null
            try{
                execute(run,checkoutLease)
            }finally{
                repoTicket?.close()
            }
        }
    }
}
