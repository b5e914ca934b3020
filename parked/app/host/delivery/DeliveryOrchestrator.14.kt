package app.host.delivery

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    internal val now: () -> String,
    private val decisions: HumanDecisionQueue,
) {
    private fun queueDecision(run: DeliveryRun) {
        // Only human-blocked runs with a blocker reason get a decision. Otherwise nothing is
        // queued.
        if (run.state != DeliveryState.BLOCKED_HUMAN) return
        val reason = run.blocker?.reason ?: return
        // A run with a pending Trello publication is skipped and gets no decision here.
        if (run.pendingTrelloPublication != null) return
        // A pending independent Git or PR approval for this run already covers the blocker.
        if (store.read().decisions.any {
                it.runId == run.id &&
                    it.gitAction != null &&
                    reason == "Independent approval required for ${it.gitAction.action}; decision=${it.id}"
            }
        ) return
        // The PR reason text is matched exactly, with CREATE_PR fixed, so any other wording still
        // queues a new decision.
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
        // A retry that raises the attempt or repair count produces a new id. Repeating the same
        // blocked state produces the same id.
        decisions.request(DeliveryDecision(
            id = id,
            itemId = run.mission.itemId,
            reason = reason,
            recommendedAction = "Confirm required prerequisites are supplied, then retry without changing the frozen mandate",
            allowedOutcomes = listOf("DEFER", "RETRY_WITHIN_FROZEN_AUTHORITY"),
            recommendedOutcome = "DEFER",
            safeDefaultIfAbsent = "Preserve zero-unapproved-spend and continue independently executable work",
            evidenceReferences = run.evidence.map { it.id },
            risk = run.mission.contract.risk,
            affectedItems = listOf(run.mission.itemId),
            blastRadius = "Only this bounded item remains blocked",
            decidedBy = config.authority.actorId,
            missionId = run.mission.id,
            runId = run.id,
        ))
    }

    /**
     * Replaces the item list, stamps updatedAt, and drops any previous lastMessage.
     */
    private fun withReconciledItems(
        items: List<DeliveryRun>,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState = state.copy(
        items = items,
        updatedAt = now(),
        lastMessage = null
    )

    private fun restoreTestedContinuationFromPredecessor(
        predecessor: DeliveryRun,
        requestHash: String,
        operation: DeliveryOperation,
        key: String,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState {
        // single() throws when the predecessor id is missing or duplicated, and the equality check
        // rejects a predecessor that differs from the stored run in any field.
        require(state.runs.single { it.id == predecessor.id } == predecessor)
        val existing = state.operations.singleOrNull { it.key == key }
        // A recorded operation under this key is accepted only if it belongs to the same run at
        // TEST with the same request hash and is already in restoration. Any other match fails
        // instead of being overwritten.
        require(
            existing == null ||
                existing.runId == predecessor.id &&
                existing.step == DeliveryStep.TEST &&
                existing.requestHash == requestHash &&
                existing.status in setOf("RESTORATION_STARTED", "RESTORATION_COMPLETED")
        )
        // The operation is appended only when absent, so replaying the same key leaves the
        // operations list unchanged.
        return if (existing == null) state.copy(operations = state.operations + operation) else state
    }

    private fun restoreTestedContinuationOperationCompleted(
        predecessor: DeliveryRun,
        key: String,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState {
        require(state.runs.single { it.id == predecessor.id } == predecessor)
        // Only the entry with this key changes. If no entry matches, the operations come back as
        // they were.
        return state.copy(operations = state.operations.map {
            if (it.key != key) it else it.copy(
                status = "RESTORATION_COMPLETED",
                errorMessage = "Only verified owned generated source restored; original run, deadline, successful tests and all usage retained unchanged"
            )
        })
    }

    private fun criterionIdText(evaluation: AcceptanceEvaluation): String = evaluation.criterionId

    private fun interruptedByProcessControl(state: DeliveryRuntimeState): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Process control interrupted execution; frozen checkpoint retained"
        )

    private fun runnerCancelled(state: DeliveryRuntimeState): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Runner cancelled; current operation checkpoint retained"
        )

    private fun runnerInterrupted(state: DeliveryRuntimeState): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Runner interrupted; current operation checkpoint retained"
        )

    /**
     * A run without a blocker sets lastMessage to null.
     */
    private fun blockerReasonState(
        run: DeliveryRun,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState =
        state.copy(lastMessage = run.blocker?.reason)

    private fun withReason(reason: String, state: DeliveryRuntimeState): DeliveryRuntimeState =
        state.copy(lastMessage = reason)

    private fun withRunId(run: DeliveryRun, state: DeliveryRuntimeState): DeliveryRuntimeState =
        state.copy(activeRunId = run.id)

    /**
     * The message has the form "<gate state>:<gate message>".
     */
    private fun withGateStatus(gate: DeliveryGate, state: DeliveryRuntimeState): DeliveryRuntimeState =
        state.copy(lastMessage = "${gate.state}:${gate.message}")

    private fun withNext(next: String, state: DeliveryRuntimeState): DeliveryRuntimeState =
        state.copy(nextRecommendedAction = next)

    private fun withNoOutcomePolicy(
        decision: DeliveryDecision,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Decision ${decision.id} has no frozen executable outcome policy"
        )

    private fun withChangedProductTruth(
        decision: DeliveryDecision,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Decision ${decision.id} cannot resume changed or currently gated product truth"
        )

    private fun withNoExactGitAction(
        decision: DeliveryDecision,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Decision ${decision.id} does not bind the current exact Git action"
        )

    private fun approveGitRun(
        run: DeliveryRun,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState {
        val frozen = state.runs.single { it.id == run.id }
        // The run must still equal its stored copy. The approval fails rather than applying to a
        // run that changed underneath it.
        require(frozen == run) { "Frozen run changed during Git approval application" }
        return state.copy(
            runs = state.runs.map {
                if (it.id != run.id) {
                    it
                } else {
                    // Clears the blocker and its reason together and moves the run to IN_PROGRESS.
                    // Other runs keep their current values.
                    run.copy(
                        stateReason = null,
                        state = DeliveryState.IN_PROGRESS,
                        updatedAt = now(),
                        blocker = null
                    )
                }
            }
        )
    }

    private fun withNoExactPrAction(
        decision: DeliveryDecision,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Decision ${decision.id} does not bind the current exact PR action"
        )

    private fun approvePrRun(
        run: DeliveryRun,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState {
        val frozen = state.runs.single { it.id == run.id }
        // The run must still equal its stored copy, as with Git approval.
        require(frozen == run) { "Frozen run changed during PR approval application" }
        return state.copy(
            runs = state.runs.map {
                if (it.id != run.id) {
                    it
                } else {
                    run.copy(
                        stateReason = null,
                        state = DeliveryState.IN_PROGRESS,
                        updatedAt = now(),
                        blocker = null
                    )
                }
            }
        )
    }

    private fun withNoFrozenActionBinding(
        decision: DeliveryDecision,
        state: DeliveryRuntimeState
    ): DeliveryRuntimeState =
        state.copy(
            lastMessage = "Decision ${decision.id} has no frozen action binding"
        )

}
