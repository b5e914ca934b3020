package app.host.delivery

import app.shared.contracts.http.ApprovalStateDto
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.decodeFromString

/**
 * Applies queued human decisions to frozen delivery runs. It also judges local acceptance and
 * reads the reconciled base commit. The sandbox port defaults to a CapabilitySandbox when none is
 * passed.
 */
class DeliveryOrchestrator internal constructor(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val now: () -> String,
    private val decisions: HumanDecisionQueue,
    private val codex: CodexPort,
    private val reviewer: ReviewerPort,
    private val build: BuildPort,
    private val trello: TrelloPort,
    private val publicationCompensation: TrelloPublicationCompensationPort,
    private val git: GitPort,
    private val github: GitHubPort,
    private val sandbox: SandboxPort = CapabilitySandbox(),
) {

    // A run whose CI is pending or externally blocked is accepted locally only when every
    // required test command passed on the tested snapshot and only CI-evidenced criteria
    // remain blocked.
    private fun operationalLocalAcceptance(
        run: DeliveryRun,
        evaluations: List<AcceptanceEvaluation>,
    ): Boolean {
        if (config.operationPolicy == null) return false
        if (!config.ownsExecution(run)) return false
        // A pending CI state alone is not enough; a pull request and a final source SHA must also
        // exist.
        val ciPending = run.ciState in setOf("PENDING", "BLOCKED_EXTERNAL") &&
            run.pullRequest != null && run.sourceFinalSha != null
        if (!ciPending) return false
        val contract = run.mission.contract
        // A receipt counts only if all of these hold: the command equals the required one, its
        // exit code is 0, and its snapshot hash matches the tested snapshot. A command with an
        // element ending in ":compileKotlin" needs no summary proof. For example, ["./gradlew",
        // ":app:compileKotlin"] passes on exit code alone.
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
        // At least one PASS is required, so a set that is entirely NOT_APPLICABLE is rejected. An
        // empty evaluation list is rejected too.
        return evaluations.any { it.disposition == AcceptanceDisposition.PASS } &&
            evaluations.all { evaluation ->
                when (evaluation.disposition) {
                    AcceptanceDisposition.PASS,
                    AcceptanceDisposition.NOT_APPLICABLE,
                    -> true

                    // single throws if the criterion id is absent from the contract or appears
                    // more than once.
                    AcceptanceDisposition.BLOCKED_EXTERNAL ->
                        contract.acceptance.single { it.id == evaluation.criterionId }.evidenceKind == "CI"

                    else -> false
                }
            }
    }

    private fun canonicalBaseSha(): String {
        // The lambda throws DeliveryGate itself, so a missing artifact surfaces as DeliveryGate
        // rather than IllegalStateException.
        check(store.artifactExists("Reconciliation/current-source.json")) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Reconcile canonical source before compiling a mission")
        }
        val observation = deliveryJson.decodeFromString<Map<String, String>>(
            store.readArtifact("Reconciliation/current-source.json"),
        )
        // Only a full 40-character lowercase hex SHA is accepted. Uppercase or abbreviated SHAs
        // and a missing "mainSha" key all hit the gate below.
        val sha = observation["mainSha"]?.takeIf { it.matches(Regex("[0-9a-f]{40}")) }
        if (sha == null) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical main base is missing or invalid")
        }
        return sha
    }

    private fun applyDecisions() {
        decisions.refreshMirrors().forEach { view ->
            val decision = view.decision
            // A decision without a runId throws here and aborts the rest of this pass.
            val run = latest(checkNotNull(decision.runId))
            // Trello decisions are routed first. Any other decision for a run with a pending
            // publication is neither applied nor dismissed, so it stays queued.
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
                // The run stays BLOCKED_HUMAN. The id is recorded on the run only, so the decision
                // remains in the store's decision list.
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
                // To reach this point, the decision is approved, needs no further decision, and is
                // unexpired. A missing expiresAt counts as unexpired.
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
                        state.copy(
                            decisions = state.decisions.filterNot { it.id == decision.id },
                            appliedDecisionIds = state.appliedDecisionIds + decision.id,
                        )
                    }
                    return@forEach
                }
                val item = store.read().items.singleOrNull { it.itemId == run.mission.itemId }
                if (
                    item == null ||
                    item.cardHash != run.mission.cardHash ||
                    item.humanGate != null ||
                    item.externalGate != null ||
                    item.stateConflict != null
                ) {
                    // A changed card or any open gate dismisses the decision and leaves the run
                    // blocked.
                    store.update { state ->
                        state.copy(
                            decisions = state.decisions.filterNot { it.id == decision.id },
                            appliedDecisionIds = state.appliedDecisionIds + decision.id,
                        )
                    }
                } else {
                    val budget = run.mission.contract.budget
                    // Relies on DeliveryStep declaration order: any step before COMMIT restarts
                    // source work.
                    val restartSource = run.currentStep < DeliveryStep.COMMIT
                    // Exact git or PR actions bypass the retry budget but not the time budget.
                    // With retryLimit 3, attempt 3 is exhausted. Before COMMIT, repairCount 3 also
                    // counts as exhausted.
                    val retryBudgetExhausted = decision.gitAction == null &&
                        decision.pullRequestAction == null &&
                        (
                            run.attempt >= budget.retryLimit ||
                                (restartSource && run.repairCount >= budget.retryLimit)
                            )
                    // For example, with timeBudgetMs 3_600_000, a run started at 10:00 is blocked
                    // from 11:00 on.
                    if (
                        retryBudgetExhausted ||
                        Duration.between(
                            Instant.parse(run.startedAt),
                            Instant.parse(now()),
                        ).toMillis() >= budget.timeBudgetMs
                    ) {
                        // The decision is not recorded. Moving the run out of BLOCKED_HUMAN is
                        // what stops it from matching again.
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
                    if (decision.gitAction != null) {
                        // The blocker text must name this exact action and decision id, which
                        // binds the approval to the block that requested it.
                        if (
                            decision.selectedOption == "APPROVE_EXACT_GIT_ACTION" &&
                            decisions.matchesGitAction(decision, run) &&
                            run.blocker?.reason == "Independent approval required for ${decision.gitAction.action}; decision=${decision.id}"
                        ) {
                            // The decision is not recorded here. Leaving BLOCKED_HUMAN is what
                            // prevents it from being reapplied.
                            store.update { state ->
                                state.copy(
                                    runs = state.runs.map {
                                        if (it.id == run.id) it.copy(
                                            updatedAt = now(),
                                            state = DeliveryState.RUNNING,
                                            blocker = null,
                                        ) else it
                                    },
                                )
                            }
                            return@forEach
                        }
                        store.update { state ->
                            state.copy(
                                decisions = state.decisions.filterNot { it.id == decision.id },
                                appliedDecisionIds = state.appliedDecisionIds + decision.id,
                            )
                        }
                        return@forEach
                    }
                    if (decision.pullRequestAction != null) {
                        // Only CREATE_PR blocks are resumed by a pull-request approval.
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
                                            state = DeliveryState.RUNNING,
                                            blocker = null,
                                        ) else it
                                    },
                                )
                            }
                            return@forEach
                        }
                        store.update { state ->
                            state.copy(
                                decisions = state.decisions.filterNot { it.id == decision.id },
                                appliedDecisionIds = state.appliedDecisionIds + decision.id,
                            )
                        }
                        return@forEach
                    }
                    if (
                        decision.selectedOption == "APPROVE_EXACT_GIT_ACTION" ||
                        decision.selectedOption == "APPROVE_EXACT_PR_ACTION"
                    ) {
                        // An exact-action option that carries no action cannot be applied.
                        store.update { state ->
                            state.copy(
                                decisions = state.decisions.filterNot { it.id == decision.id },
                                appliedDecisionIds = state.appliedDecisionIds + decision.id,
                            )
                        }
                        return@forEach
                    }
                    // Consume the decision for this run unless it is already consumed.
                    val consumed = decision.takeIf { it.consumedBy != null } ?: decisions.consume(decision.id, run.id)
                    // The decision must come from the configured operator, and the run's frozen
                    // authority must equal the current one.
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
                                    val resumeRepair = it.awaitingRepairForDecisionId == decision.id
                                    // A repair resume keeps the attempt count. A restart before
                                    // COMMIT counts a new attempt and takes a fresh lease. At or
                                    // after COMMIT, only the blocker is cleared. The effective
                                    // decision id is recorded as applied too.
                                    it.copy(
                                        updatedAt = now(),
                                        state = if (restartSource) DeliveryState.RUNNING else it.state,
                                        blocker = null,
                                        attempt = when {
                                            resumeRepair -> it.attempt
                                            restartSource -> it.attempt + 1
                                            else -> it.attempt
                                        },
                                        awaitingRepairForDecisionId = null,
                                        workerLease = if (restartSource) WorkerLease() else it.workerLease,
                                        appliedDecisionIds = it.appliedDecisionIds +
                                            decision.id +
                                            listOfNotNull(decision.effectiveDecisionId),
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    private fun applyTrelloDecision(view: DeliveryDecisionView, run: DeliveryRun) {
        val decision = view.decision
        val pending = run.pendingTrelloPublication
        // The prefix ties recovery to this exact publication input hash.
        val recoveryCorrelation = "Trello publication ${pending?.runInputHash} incomplete: "
        // A recovery approval was already consumed by this run for an incomplete publication. It
        // skips the BLOCKED_HUMAN, blocker-text, approval and expiry checks below.
        val recoveryApproval = decision.consumedBy == run.id &&
            run.blocker?.reason?.startsWith(recoveryCorrelation) == true
        if (pending == null || (!recoveryApproval && (
            run.state != DeliveryState.BLOCKED_HUMAN ||
                run.blocker?.reason != "Independent approval required for UPDATE_TRELLO; decision=${decision.id}"
            ))
        ) return
        // Unlike the non-Trello DEFER, this removes the decision from the store.
        if (
            view.approvalState == ApprovalStateDto.REJECTED &&
            decision.selectedOption == "DEFER"
        ) {
            store.update { state ->
                state.copy(
                    decisions = state.decisions.filterNot { it.id == decision.id },
                    appliedDecisionIds = state.appliedDecisionIds + decision.id,
                )
            }
            return
        }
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
                state.copy(
                    decisions = state.decisions.filterNot { it.id == decision.id },
                    appliedDecisionIds = state.appliedDecisionIds + decision.id,
                )
            }
            return
        }
        val item = store.read().items.singleOrNull { it.itemId == run.mission.itemId }
        // A missing item compares null against the card hash and is dismissed as a changed card.
        if (item?.cardHash != run.mission.cardHash) {
            store.update { state ->
                state.copy(
                    decisions = state.decisions.filterNot { it.id == decision.id },
                    appliedDecisionIds = state.appliedDecisionIds + decision.id,
                )
            }
            return
        }
        // Publication checks only the time budget; retries are not limited here.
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
        // The pending publication is kept; only the block is lifted, so publishing resumes.
        store.update { state ->
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id) it.copy(
                        updatedAt = now(),
                        state = DeliveryState.RUNNING,
                        blocker = null,
                    ) else it
                },
            )
        }
    }
}
