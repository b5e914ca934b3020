package app.host.delivery

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Drives one delivery run through the steps of its mission plan. The run is saved after every
 * completed step, so a later call resumes from the stored step.
 */
class DeliveryOrchestrator internal constructor(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val github: DeliveryGitHubPort,
    private val repository: DeliveryRepositoryPort,
    private val workers: DeliveryWorkerPort,
    private val verification: DeliveryVerificationService,
    private val now: () -> String,
) {
    /**
     * Resumes a run from its stored state. Gate failures are turned into a scheduled retry or a
     * terminal state and then published. Cancellation and interruption put the runtime back to
     * READY. Any other exception marks the run STATE_CONFLICT and is rethrown.
     */
    private suspend fun execute(initial: DeliveryRun, checkoutLease: DeliveryCheckoutLease? = null): DeliveryRun {
        var run = initial
        try {
            // A run with a pending publication skips this branch and only retries publishing
            // below.
            if (run.state == DeliveryState.FAILED_RETRYABLE && run.pendingTrelloPublication == null) {
                store.controls()
                // A due retry needs its repair feedback; recreate it when it is missing.
                if (!store.artifactExists(repairFeedbackArtifact(run))) {
                    saveRepairFeedback(run, run.currentStep)
                }
                run = run.copy(state = DeliveryState.IN_PROGRESS, nextAttemptAt = null, updatedAt = now(), blocker = null)
                store.saveRun(run)
            }
            val publication = run.pendingTrelloPublication
            if (publication != null) {
                run = publishOrBlock(run, publication.evaluations)
                if (run.pendingTrelloPublication == null &&
                    run.state in setOf(DeliveryState.DONE, DeliveryState.WAITING_FOR_CI, DeliveryState.RUNTIME_EVIDENCE)
                ) {
                    // Only TRELLO_RECONCILIATION can leave a publication pending. Failing this
                    // require ends in the generic handler as STATE_CONFLICT.
                    require(run.currentStep == DeliveryStep.TRELLO_RECONCILIATION) {
                        "Publication cannot complete another execution step"
                    }
                    return completeRun(run.copy(completedSteps = run.completedSteps + DeliveryStep.TRELLO_RECONCILIATION))
                }
                return run
            }
            // The loop exits only once TRELLO_RECONCILIATION is both current and completed. Every
            // other exit is an explicit return.
            while (run.currentStep !in run.completedSteps || run.currentStep != DeliveryStep.TRELLO_RECONCILIATION) {
                store.controls()
                // The lambda throws the gate itself, so a failed check raises DeliveryGate rather
                // than IllegalArgumentException. The same applies to the budget check below.
                require(run.mission.authority == config.authority) {
                    throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Operator mandate changed; frozen mission cannot gain authority")
                }
                val started = Instant.parse(run.startedAt)
                val current = Instant.parse(now())
                // The budget counts from startedAt, so retries spend the same budget as the first
                // attempt.
                require(Duration.between(started, current).toMillis() < run.mission.contract.budget.timeBudgetMs) {
                    throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Frozen mission execution time budget exhausted")
                }
                when (run.currentStep) {
                    DeliveryStep.DISCOVER -> {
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
                        val changedPaths = workers.apply(run, proposal)
                        // Paths stay unique when Implement runs again after a retry.
                        run = run.copy(changedPaths = (run.changedPaths + changedPaths).distinct())
                    }
                    DeliveryStep.BUILD,
                    DeliveryStep.TEST,
                    -> {
                        repository.assertStable(run)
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
                            if (run.currentStep == DeliveryStep.BUILD) isBuild else !isBuild
                        }
                        val snapshot = workers.snapshot(run)
                        for (command in stageCommands) {
                            // Each command keeps at most one receipt, because older receipts for
                            // it are filtered out below. A passing receipt for the same snapshot
                            // is reused instead of running the command again.
                            val previous = run.testReceipts.singleOrNull {
                                it.command == command && it.snapshotHash == snapshot && it.exitCode == 0
                            }
                            val result = previous ?: workers.test(run, command, snapshot)
                            run = run.copy(
                                testedSnapshotHash = snapshot,
                                testReceipts = (run.testReceipts.filterNot { it.command == command } + result),
                                updatedAt = now(),
                            )
                            // Saved before the exit code is checked. The failure handler reloads
                            // the stored run, so this receipt would otherwise be lost.
                            store.saveRun(run)
                            if (result.exitCode != 0) {
                                throw DeliveryGate(
                                    DeliveryState.FAILED_RETRYABLE,
                                    "Bounded test failed with exit ${result.exitCode}: ${testFeedback(run, result)}",
                                    retryable = true,
                                )
                            }
                            if (run.currentStep == DeliveryStep.TEST) {
                                // A missing summary counts as not proven.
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
                        // Any source change after Test fails this require. That is not a gate, so
                        // it ends as STATE_CONFLICT rather than a retry.
                        require(workers.snapshot(run) == run.testedSnapshotHash) { "Source changed after tests" }
                    }
                    DeliveryStep.INDEPENDENT_REVIEW -> {
                        run = propose(run, WorkerRole.EVIDENCE_REVIEWER)
                        val review = receipt(run, WorkerRole.EVIDENCE_REVIEWER)
                        // The reviewer's agent run must differ from the builder's agent run.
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
                        // This flag is only in the local copy. It is persisted when the step
                        // completes and dropped if a later gate reloads the run.
                        run = run.copy(independentlyReviewed = true)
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
                    }
                    // Runs only for HIGH risk or when the contract requires a security reviewer.
                    // Otherwise the step completes with no work.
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
                        require(workers.snapshot(run) == run.testedSnapshotHash) { "Commit snapshot is not the tested snapshot" }
                        val commitSha = repository.commit(run)
                        run = latest(run.id).copy(commitSha = commitSha)
                    }
                    DeliveryStep.PUSH -> {
                        val workflowSnapshot = repository.workflowSnapshot(run)
                        // Record the workflow source the delivery is verified against.
                        val sourcePath = "Artifacts/${run.id}/workflow-source-${workflowSnapshot.sourceSha}.json"
                        store.saveArtifact(sourcePath, deliveryJson.encodeToString(DeliveryWorkflowSnapshot.serializer(), workflowSnapshot))
                        // Verification happens before the push, so a failed check leaves nothing
                        // pushed.
                        github.verifyZeroCashDelivery(run, workflowSnapshot)
                        repository.push(run)
                        // The push stores a new revision of the run; continue from it.
                        run = latest(run.id)
                    }
                    DeliveryStep.PR -> {
                        val workflowSnapshot = repository.workflowSnapshot(run)
                        val pr = github.ensurePullRequest(run, workflowSnapshot)
                        run = latest(run.id).copy(pullRequest = pr)
                    }
                    DeliveryStep.CI -> {
                        config.authority.requireAction("READ_CI", config.authority.tenantId, config.authority.actorId)
                        repository.release(run) // The repository is released before CI is observed.
                        val observed = github.observeCi(run)
                        run = run.copy(
                            ciState = observed.state,
                            ciRunIds = observed.runIds,
                            updatedAt = now(),
                        )
                        // The full hash of the run ids plus the first 12 characters of the summary
                        // hash name the artifact. Each distinct CI observation therefore gets its
                        // own file.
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
                                run = run.copy(
                                    state = DeliveryState.WAITING_FOR_CI,
                                    blocker = DeliveryBlocker(DeliveryState.BLOCKED_EXTERNAL, observed.summary),
                                )
                            } else {
                                // The CI step is left uncompleted, so the next attempt observes CI
                                // again. For example, scheduleIntervalMs = 60000 schedules it one
                                // minute after now.
                                run = run.copy(
                                    nextAttemptAt = Instant.parse(now()).plusMillis(config.scheduleIntervalMs).toString(),
                                )
                                store.saveRun(run)
                                return publishOrBlock(run, verification.evaluate(run.mission, run))
                            }
                        }
                        // PENDING reaches this check only when this runtime owns the execution.
                        // Any state other than SUCCESS or PENDING is then a non-retryable external
                        // block, unless it is BLOCKED_EXTERNAL on an owned execution.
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
                        run = evidence(run)
                        val evaluated = verification.evaluate(run.mission, run)
                        run = run.copy(acceptance = evaluated)
                        if (!verification.complete(evaluated) && !operationalLocalAcceptance(run, evaluated)) {
                            // A human block outranks an external block, and both outrank
                            // IMPLEMENTED_NOT_PROVEN.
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
                        val evidenceState = when (run.ciState) {
                            "SUCCESS" -> DeliveryState.DONE
                            "PENDING" -> DeliveryState.WAITING_FOR_CI
                            "BLOCKED_EXTERNAL" -> DeliveryState.RUNTIME_EVIDENCE
                            else -> throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Delivery publication has no honest CI observation")
                        }
                        run = run.copy(state = evidenceState, updatedAt = now())
                        run = publishOrBlock(run, run.acceptance)
                        // The step stays uncompleted. The next call takes the publication branch
                        // above and completes it there.
                        if (run.pendingTrelloPublication != null) return run
                    }
                    DeliveryStep.REPAIR -> throw IllegalStateException(
                        "Repair is a bounded retry transition, not an unclassified execution step",
                    )
                }
                val completed = run.completedSteps + run.currentStep
                // When no plan step is left, the current step stays current. The check below then
                // completes the run.
                val next = run.mission.plan.steps.firstOrNull { it !in completed } ?: run.currentStep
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
            // Reloading the stored run drops local changes not yet saved, such as changedPaths
            // from Implement or acceptance results.
            run = latest(run.id)
            val latestControls = store.read()
            if (latestControls.paused || latestControls.stopped || latestControls.killSwitch) {
                // A manual control ends the run with a typed blocker instead of a failure.
                store.update { it.copy(state = DeliveryRuntimeStateKind.BLOCKED_HUMAN, blocker = "Missionverarbeitung durch einen manuellen Steuerbefehl pausiert.") }
                return run
            }
            // A retry needs a retryable gate, remaining repair budget and a failure before Commit.
            // With retryLimit = 3, the first three retryable failures retry and the fourth is
            // terminal.
            val retry = gate.retryable &&
                run.repairCount < run.mission.contract.budget.retryLimit &&
                run.currentStep.ordinal < DeliveryStep.COMMIT.ordinal
            val failedStep = run.currentStep
            val failed = run.copy(
                state = if (retry) DeliveryState.FAILED_RETRYABLE else if (gate.state == DeliveryState.FAILED_RETRYABLE) DeliveryState.BLOCKED_INTERNAL else gate.state,
                repairCount = run.repairCount + if (retry) 1 else 0,
                currentStep = if (retry && run.currentStep.ordinal >= DeliveryStep.IMPLEMENT.ordinal) DeliveryStep.IMPLEMENT else run.currentStep,
                // A retry keeps only the steps before Implement, or before the failed step if earlier.
                completedSteps = if (retry) {
                    // For example, a failure at Test keeps only the steps ordered before
                    // Implement, while a failure at Architect keeps only the steps before
                    // Architect.
                    run.completedSteps.filter { it.ordinal < min(run.currentStep.ordinal, DeliveryStep.IMPLEMENT.ordinal) }.toSet()
                } else run.completedSteps,
                testedSnapshotHash = if (retry) null else run.testedSnapshotHash,
                independentlyReviewed = if (retry) false else run.independentlyReviewed,
                testReceipts = if (retry) emptyList() else run.testReceipts,
                nextAttemptAt = if (retry) Instant.parse(now()).plusMillis(1000L shl run.repairCount).toString() else run.nextAttemptAt,
                blocker = DeliveryBlocker(gate.state, gate.message.orEmpty(), retry),
                updatedAt = now(),
            )
            run = failed
            // failedStep was captured before currentStep was reset, so the feedback names the step
            // that actually failed.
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
            queueDecision(run)
            return publishOrBlock(run, verification.evaluate(run.mission, run))
        } catch (cancelled: CancellationException) {
            // Only the runtime state is reset. The run keeps its stored step, so the work can be
            // resumed.
            store.update { it.copy(state = DeliveryRuntimeStateKind.READY, owner = null, heartbeatAt = null, attempts = 0, blocker = "Ausführung wurde beendet; gebundene Arbeit kann fortgesetzt werden.") }
            throw cancelled
        } catch (interrupted: InterruptedException) {
            store.update { it.copy(state = DeliveryRuntimeStateKind.READY, owner = null, heartbeatAt = null, attempts = 0, blocker = "Ausführung wurde beendet; gebundene Arbeit kann fortgesetzt werden.") }
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt()
            throw interrupted
        } catch (failure: Exception) {
            // Unknown internal defects are recorded as a state conflict, not as retryable.
            run = latest(run.id).copy(
                state = DeliveryState.STATE_CONFLICT,
                blocker = DeliveryBlocker(DeliveryState.STATE_CONFLICT, "${failure.javaClass.simpleName}: ${failure.message.orEmpty().take(500)}"),
                updatedAt = now(),
            )
            store.saveRun(run)
            // Keeps the queue, controls and decisions. Every other runtime field takes its
            // constructor default.
            store.update { DeliveryRuntimeState(queue = it.queue, controls = it.controls, decisions = it.decisions, updatedAt = run.updatedAt) }
            repository.release(run)
            throw failure
        }
    }

}
