/*
 * Gates each delivery action (commit, push, pull request creation, card publication) behind a
 * human approval held by ApprovalService, and keeps a mirror of each request as a DeliveryDecision
 * in DeliveryStore. A require*Action method hashes the run's frozen inputs into a binding. It then
 * calls request to create or reuse the canonical approval, refreshes the mirrors, and, once the
 * approval is live, consumes it for the run and appends the decision id to the run's
 * appliedDecisionIds. decide records an authenticated operator's choice, and the renew methods
 * replace an expired or rejected approval and repoint the run's blocker at the replacement. Every
 * stored write goes through store.update and re-checks inputs that were first read outside it, so
 * a concurrent change aborts the step instead of applying stale authority.
 */
package app.host.delivery

import app.host.persistence.ApprovalExecutionState
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.DecideApprovalRequest
import java.time.Instant
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * missionNow supplies the clock for the mission-deadline checks only; approval expiry is compared
 * against Clock.System.now(). authenticateOperator takes the expected operator id and returns the
 * id the host actually authenticated, which callers compare against authority.operatorId and
 * authority.actorId.
 */
class HumanDecisionQueue(
    private val store: DeliveryStore,
    private val approvals: ApprovalService,
    private val authority: DeliveryAuthority,
    private val missionNow: () -> Instant = { Instant.now() },
    private val authenticateOperator: (String) -> String = DeliveryOperatorIdentity::requireInteractiveOperator,
) {

    // Builds one view per stored decision, reading the store once and cross-checking each mirror
    // against its canonical approval; the first mismatch throws, so one corrupt decision fails the
    // whole listing.
    fun current(): List<DeliveryDecisionView> {
        val state = store.read()
        return state.decisions.map { stored ->
            val runId = checkNotNull(stored.runId)
            // Passing the same state snapshot checks the decision against the run read in the same
            // pass instead of issuing another store read.
            requireRun(stored, runId, state)
            val execution = canonicalState(stored)
            val canonical = execution.approval
            // A decision counts as decided once the service has approved or rejected it, or once
            // any run has consumed it, even if the state later moved on.
            val decided = canonical.state == ApprovalStateDto.APPROVED ||
                canonical.state == ApprovalStateDto.REJECTED ||
                execution.consumedBy != null
            // Only when decided, the canonical decider must be the mandate's operator and the
            // recorded reason must be one of the options frozen at request time. A pending
            // decision passes with any decidedBy.
            require(
                !decided ||
                    canonical.decidedBy == authority.operatorId && canonical.reason in stored.options,
            ) { "Canonical decision has a foreign operator or unfrozen option" }
            // A consumed approval may only name the run the mirror was created for; consumption by
            // any other run id is rejected.
            require(execution.consumedBy == null || execution.consumedBy == runId) {
                "Canonical decision consumption belongs to another run"
            }
            // A REQUESTED approval whose expiresAt is now or earlier counts as expired, just like
            // an explicit EXPIRED state; a null expiresAt never expires here.
            val expired = canonical.state == ApprovalStateDto.EXPIRED ||
                canonical.expiresAt?.let { it <= Clock.System.now() } == true
            // ApprovalService owns authority and consumption. The run mirror contains
            // only the frozen statement we first requested plus bounded operator data.
            val mirror = stored.copy(
                decidedBy = if (decided) canonical.decidedBy else null,
                selectedOption = if (decided) canonical.reason else null,
                consumedBy = execution.consumedBy,
            )
            // The last argument is the view's decisionRequired flag. It is true only for an
            // unconsumed decision that is still pending or has expired. The gates below require it
            // false, so a live APPROVED decision yields false, while a REQUESTED one yields true.
            DeliveryDecisionView(
                mirror,
                canonical.state,
                canonical.expiresAt?.toString(),
                execution.consumedBy == null &&
                    (canonical.state == ApprovalStateDto.REQUESTED || expired),
            )
        }
    }

    // Recomputes the views and persists the mirror fields only when they differ from what is
    // stored. It returns the freshly computed views either way.
    fun refreshMirrors(): List<DeliveryDecisionView> {
        val currentViews = current()
        val refreshed = currentViews.map { it.decision }
        // The equality test runs on a fresh read, so an unchanged store costs no write.
        if (store.read().decisions != refreshed) store.update { state ->
            require(
                state.decisions.map(::requestPayload) == refreshed.map(::requestPayload),
            ) { "Frozen decision payload changed during canonical recovery" }
            state.copy(decisions = refreshed)
        }
        return currentViews
    }

    // Idempotent by decision id. A stored decision with the same id is returned after checks, and
    // otherwise a canonical approval is found or requested and the bound mirror is appended.
    fun request(decision: DeliveryDecision): DeliveryDecision {
        // The caller must pass a pure request: the four fields filled in later by binding,
        // deciding and consuming must all still be null.
        require(decision.decidedBy == null && decision.consumedBy == null &&
            decision.selectedOption == null && decision.approvalId == null)
        // Zero action bindings is allowed, as for a plain human decision. Two or more are refused,
        // so one approval cannot unlock, say, both a push and a pull request.
        require(
            listOfNotNull(
                decision.gitAction,
                decision.pullRequestAction,
                decision.trelloAction,
            ).size <= 1,
        ) { "One decision cannot grant multiple actions" }
        val requestedBy = decision.requestedBy
        // The option rules are: distinct, between 2 and 12 entries, no blank option, no option
        // longer than 500 characters, and the recommendation must be one of them. For example,
        // listOf("DEFER", APPROVE_GIT_ACTION) with recommendation "DEFER" has size 2 and passes,
        // while a single-option list fails.
        require(
            requestedBy == authority.actorId &&
                decision.options.distinct().size == decision.options.size &&
                decision.options.size in 2..12 &&
                decision.recommendedOption in decision.options &&
                decision.options.all { it.isNotBlank() && it.length <= 500 },
        )
        val requiredRunId = checkNotNull(decision.runId)
        requireRun(decision, requiredRunId)
        // singleOrNull yields a stored match only when exactly one decision carries this id;
        // otherwise a new binding is attempted, and the update below re-checks for duplicates.
        val existing = store.read().decisions.singleOrNull { it.id == decision.id }
        // The stored copy may already carry an approval id and decision fields. Only its request
        // payload is compared, and canonical() confirms the bound approval still resolves for this
        // exact target.
        if (existing != null) return existing.also { value ->
            require(requestPayload(value) == decision) { "Frozen human decision changed" }
            canonical(value)
        }
        // Looking up the latest approval for the target first means a retry after a crash between
        // requesting and storing binds the same canonical approval. The statement sent to the
        // service is cut to its first 2,000 characters, and a failure blocks the run as an
        // internal fault.
        val approval = approvals.findLatestForTarget(KIND, target(decision))
            ?: when (
                val requested = approvals.requestOrReuse(
                    KIND, target(decision), authority.actorId,
                    decision.decisionRequired.take(2_000),
                )
            ) {
                is ApprovalService.Result.Ok -> requested.value
                is ApprovalService.Result.Failure -> throw DeliveryGate(
                    DeliveryState.BLOCKED_INTERNAL,
                    "Canonical decision request failed: ${requested.code}",
                )
            }
        val bound = decision.copy(approvalId = approval.id)
        // Resolving the bound execution before persisting ensures no mirror is ever stored for an
        // approval that fails the kind, target or actor check.
        canonical(bound)
        store.update { state ->
            val duplicate = state.decisions.singleOrNull { it.id == decision.id }
            // An identical concurrent insert is tolerated and left as is; a different binding
            // under the same id aborts.
            require(duplicate == null || duplicate == bound) {
                "Concurrent decision binding changed"
            }
            if (duplicate != null) state else state.copy(decisions = state.decisions + bound)
        }
        return bound
    }

    // Records an operator's choice on a stored decision through ApprovalService, then writes the
    // service's decider and reason back into the mirror.
    fun decide(id: String, selectedOption: String): DeliveryDecision {
        // The host authenticates a distinct operator before the canonical transition.
        val authenticated = authenticateOperator(authority.operatorId)
        // The authenticated identity must be the mandate's operator and must differ from the actor
        // that requested the decision, so the requester can never approve its own request.
        require(authenticated == authority.operatorId && authenticated != authority.actorId)
        val decision = store.read().decisions.single { it.id == id }
        // Only a frozen option can be chosen, and a mirror already consumed cannot be re-decided.
        require(decision.options.contains(selectedOption) && decision.consumedBy == null)
        val canonical = canonical(decision)
        // "DEFER" is the only option sent as a rejection; every other frozen option, such as
        // APPROVE_EXACT_PR_ACTION, is sent as an approval with the option as its reason.
        val action = if (selectedOption == "DEFER") "reject" else "approve"
        val decided = approvals.decide(
            canonical.id,
            DecideApprovalRequest(
                action,
                selectedOption,
                "delivery-decision-${deliveryHash("$id:$authenticated:$selectedOption").take(48)}",
            ),
            authenticated,
        )
        // On success the mirror takes decidedBy and the reason from the service's answer, not from
        // the arguments. On failure the run is blocked awaiting a human.
        return when (decided) {
            is ApprovalService.Result.Ok -> decision.copy(
                decidedBy = checkNotNull(decided.value.decidedBy),
                selectedOption = decided.value.reason,
            ).also { result ->
                store.update { state ->
                    val current = state.decisions.single { it.id == id }
                    // If a run consumed the decision between the read above and this update, the
                    // mirror write is refused.
                    require(current.consumedBy == null)
                    state.copy(decisions = state.decisions.map { if (it.id == id) result else it })
                }
            }
            is ApprovalService.Result.Failure -> throw DeliveryGate(
                DeliveryState.BLOCKED_HUMAN,
                "Canonical human decision denied: ${decided.code}",
            )
        }
    }

    // Verifies, consumes and mirrors inside a single store.update call, so the approval check, the
    // service's consumption and the stored consumedBy are tied to one state snapshot.
    fun consume(id: String, runId: String): DeliveryDecision {
        // The update lambda must return the new state, so the consumed mirror is passed out
        // through this variable.
        var result: DeliveryDecision? = null
        store.update { state ->
            val decision = state.decisions.single { it.id == id }
            requireRun(decision, runId, state)
            val canonical = canonical(decision)
            // Consumption needs an APPROVED approval decided by the mandate's operator, who must
            // not be the requester. It also needs a frozen reason, no expiry in the past (null
            // counts as unexpired) and an unconsumed mirror. For example, an approval with
            // expiresAt one second ago fails.
            val approved = canonical.state == ApprovalStateDto.APPROVED &&
                canonical.decidedBy == authority.operatorId &&
                canonical.decidedBy != decision.requestedBy &&
                canonical.reason in decision.options &&
                (canonical.expiresAt?.let { it > Clock.System.now() } ?: true) &&
                decision.consumedBy == null
            require(approved) {
                "Canonical decision is unapproved, expired, foreign or already consumed"
            }
            // The service performs the authoritative one-time consumption for this run; a refusal
            // blocks the run for a human instead of returning.
            when (val consumed = approvals.consumeApproved(
                canonical.id, KIND, target(decision), authority.actorId,
                authority.operatorId, checkNotNull(canonical.reason), runId,
            )) {
                is ApprovalService.Result.Ok -> Unit
                is ApprovalService.Result.Failure -> throw DeliveryGate(
                    DeliveryState.BLOCKED_HUMAN,
                    "Canonical approval consumption denied: ${consumed.code}",
                )
            }
            // The mirror's decision fields are rewritten from the canonical approval so the stored
            // record matches what was actually consumed.
            result = decision.copy(
                decidedBy = canonical.decidedBy,
                selectedOption = canonical.reason,
                consumedBy = runId,
            )
            state.copy(
                decisions = state.decisions.map {
                    if (it.id == id) checkNotNull(result) else it
                },
            )
        }
        return checkNotNull(result)
    }

    // Ensures a COMMIT or PUSH_FEATURE_BRANCH on this run is mandated and, when the mandate
    // demands it, backed by a consumed human approval bound to the run's exact inputs. It returns
    // normally when the action may proceed and throws a DeliveryGate when approval is still
    // needed.
    internal fun requireGitAction(run: DeliveryRun, action: String) {
        store.controls()
        require(action in setOf("COMMIT", "PUSH_FEATURE_BRANCH")) {
            "Unsupported Git approval action"
        }
        // The mandate check happens before the approval-required test, so an unmandated action
        // fails even when no approval would be required.
        authority.requireMandatedAction(action, authority.tenantId, authority.actorId)
        require(run.mission.authority == authority) {
            "Git approval cannot alter the frozen mandate"
        }
        // Actions the mandate does not list as needing approval proceed with only the checks
        // above.
        if (action !in authority.approvalRequiredActions) return
        // Binding both the caller's run and the persisted run, and demanding they match, keys the
        // approval to stored inputs rather than an in-memory copy the caller may have changed.
        val requestedBinding = gitActionBinding(run, action)
        val persistedRun = store.read().runs.single { it.id == run.id }
        require(persistedRun.mission == run.mission) {
            "Git approval requires the persisted exact action inputs"
        }
        require(gitActionBinding(persistedRun, action) == requestedBinding) {
            "Git approval requires the persisted exact action inputs"
        }
        // Reuse the newest decision bound to these exact inputs.
        val existing = store.read().decisions.lastOrNull {
            it.runId == run.id && it.gitAction == requestedBinding
        }
        // With no prior decision, the id is a hash of run, action and input hash, so repeated
        // calls for identical inputs reuse one id and request stays idempotent. The lookup above
        // can instead return a renewal's id.
        val actionId = existing?.id
            ?: "delivery-git-action-${deliveryHash("${run.id}:$action:${requestedBinding.inputHash}").take(32)}"
        request(
            DeliveryDecision(
                id = actionId,
                itemId = run.mission.itemId,
                missionId = run.mission.id,
                decisionRequired = "Approve only $action for the exact frozen mission and tested source ${requestedBinding.inputHash}",
                whyNow = "This single Git action is required by the frozen delivery plan",
                options = listOf("DEFER", APPROVE_GIT_ACTION),
                recommendedOption = "DEFER",
                effectIfDeferred = "Retain the operator mandate, tested source and zero-unapproved-spend gates",
                evidence = listOf(run.mission.id, checkNotNull(run.testedSnapshotHash)),
                risk = run.mission.contract.risk,
                itemsUnlocked = listOf(run.mission.itemId),
                recommendationReason = "Only this exact Git action remains blocked; independent work can continue",
                requestedBy = authority.actorId,
                runId = run.id,
                gitAction = requestedBinding,
            ),
        )
        // Mirrors are refreshed so the gate sees the approval's current canonical state, not the
        // state stored when the decision was requested.
        val view = refreshMirrors().single { it.decision.id == actionId }
        // Live means approved, no longer requiring a decision, approving exactly the Git option,
        // and not past expiry. A pending or deferred decision throws the gate naming the decision
        // id.
        val live = view.approvalState == ApprovalStateDto.APPROVED &&
            !view.decisionRequired &&
            view.decision.selectedOption == APPROVE_GIT_ACTION &&
            (view.expiresAt?.let { kotlinx.datetime.Instant.parse(it) > Clock.System.now() } ?: true)
        if (!live) throw DeliveryGate(
            DeliveryState.BLOCKED_HUMAN,
            "Independent approval required for $action; decision=$actionId",
        )
        val binding = view.decision
        // A decision already consumed, for example by an earlier attempt that failed afterward, is
        // reused instead of consumed again; the check below still requires it to name this run.
        val consumed = if (binding.consumedBy == null) consume(actionId, run.id) else binding
        require(
            consumed.consumedBy == run.id &&
                consumed.decidedBy == authority.operatorId &&
                consumed.gitAction == requestedBinding &&
                consumed.selectedOption == APPROVE_GIT_ACTION,
        ) { "Canonical approval does not bind this exact Git action" }
        // Inside the update the persisted mission and binding are compared again before the
        // decision id is appended, so inputs changed during consumption stop the action.
        store.update { state ->
            val current = state.runs.single { it.id == run.id }
            require(current.mission == run.mission) {
                "Frozen Git inputs changed during canonical approval consumption"
            }
            require(gitActionBinding(current, action) == requestedBinding) {
                "Frozen Git inputs changed during canonical approval consumption"
            }
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id)
                        it.copy(appliedDecisionIds = it.appliedDecisionIds + actionId)
                    else it
                },
            )
        }
    }

    // Replaces an expired or rejected Git approval with a new request carrying the same frozen
    // payload, and points the run's blocker at the replacement.
    fun renewGitAction(id: String): DeliveryDecision {
        // Renewal requires a fresh host-authenticated operator.
        val authenticated = authenticateOperator(authority.operatorId)
        require(authenticated == authority.operatorId && authenticated != authority.actorId)
        val view = current().single { it.decision.id == id }
        val decision = view.decision
        val binding = decision.gitAction
            ?: error("Only an exact Git approval can be renewed")
        val run = store.read().runs.single { it.id == decision.runId }
        // The run must still be blocked on a human, at the step the binding was made for, with
        // unchanged inputs. matchesGitAction can throw instead of returning false when the run no
        // longer meets the binding's prerequisites.
        require(run.state == DeliveryState.BLOCKED_HUMAN && matchesGitAction(decision, run)) {
            "Renewal requires the same blocked step and frozen Git inputs"
        }
        // Only an EXPIRED or REJECTED approval, or one whose expiry has passed, is renewable;
        // pending or live approvals are left alone.
        val expired = view.approvalState == ApprovalStateDto.EXPIRED ||
            view.approvalState == ApprovalStateDto.REJECTED ||
            view.expiresAt?.let { kotlinx.datetime.Instant.parse(it) <= Clock.System.now() } == true
        require(expired) { "Pending or live approved authority cannot be renewed" }
        // Renewal is refused once the run's age reaches the budget. For example, a run started 50
        // minutes ago with a budget of 3,600,000 ms (60 minutes) passes, but one started 61
        // minutes ago fails.
        require(
            java.time.Duration.between(Instant.parse(run.startedAt), missionNow())
                .toMillis() < run.mission.contract.budget.timeBudgetMs,
        ) { "Renewal cannot extend the frozen mission deadline" }
        // The replacement id hashes the old id with the input hash, so renewing the same decision
        // twice derives the same id and request returns the stored replacement.
        val replacement = request(
            requestPayload(decision).copy(
                id = "delivery-git-action-renew-${deliveryHash("$id:${binding.inputHash}").take(32)}",
            ),
        )
        // The blocker is rewritten only if the stored run equals the one read above in every
        // field.
        store.update { state ->
            // Publish the replacement reference as an atomic unit.
            require(state.runs.single { it.id == run.id } == run) {
                "Frozen run changed during operator renewal"
            }
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id) it.copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.BLOCKED_HUMAN,
                            "Independent approval required for ${binding.action}; decision=${replacement.id}",
                        ),
                    ) else it
                },
            )
        }
        return replacement
    }

    // Maps a Git binding to the step it may be used at: "COMMIT" to the COMMIT step and every
    // other action to PUSH. It then checks that the run's recomputed binding is identical.
    internal fun matchesGitAction(decision: DeliveryDecision, run: DeliveryRun): Boolean {
        val binding = decision.gitAction ?: return false
        val expectedStep = if (binding.action == "COMMIT") {
            DeliveryStep.COMMIT
        } else {
            DeliveryStep.PUSH
        }
        return run.currentStep == expectedStep &&
            binding == gitActionBinding(run, binding.action)
    }

    // Gates CREATE_PR the same way the Git gate works, adding a mission-deadline check and a
    // binding over the frozen workflow artifact. A supplied workflows snapshot must equal the
    // stored one.
    internal fun requirePullRequestAction(
        run: DeliveryRun,
        workflows: DeliveryWorkflowSnapshot? = null,
    ) {
        store.controls()
        authority.requireMandatedAction("CREATE_PR", authority.tenantId, authority.actorId)
        require(run.mission.authority == authority) {
            "PR approval cannot alter the frozen mandate"
        }
        // A run that has outlived the frozen deadline cannot gain PR authority.
        val ageMs = java.time.Duration.between(Instant.parse(run.startedAt), missionNow()).toMillis()
        // The deadline check runs before the approval-required test, so even an ungated CREATE_PR
        // fails once the run's age leaves 0 until the budget; a negative age from a future
        // startedAt also fails.
        require(ageMs in 0..<run.mission.contract.budget.timeBudgetMs) {
            "PR authority cannot extend the frozen mission deadline"
        }
        if ("CREATE_PR" !in authority.approvalRequiredActions) return
        val requestedBinding = pullRequestActionBinding(run)
        val persistedRun = store.read().runs.single { it.id == run.id }
        require(persistedRun.mission == run.mission) {
            "PR approval requires the persisted exact action inputs"
        }
        require(pullRequestActionBinding(persistedRun) == requestedBinding) {
            "PR approval requires the persisted exact action inputs"
        }
        // A caller-supplied snapshot is only compared against the stored artifact; the binding
        // itself is always computed from the stored artifact.
        if (workflows != null) require(workflows == frozenPullRequestWorkflows(run)) {
            "PR approval cannot change frozen workflow inputs"
        }
        val existing = store.read().decisions.lastOrNull {
            it.runId == run.id && it.pullRequestAction == requestedBinding
        }
        // The default id hashes run id and input hash; an existing decision bound to the same
        // inputs, including a renewal, keeps its own id.
        val actionId = existing?.id
            ?: "delivery-pr-action-${deliveryHash("${run.id}:${requestedBinding.inputHash}").take(32)}"
        request(
            DeliveryDecision(
                id = actionId,
                itemId = run.mission.itemId,
                missionId = run.mission.id,
                decisionRequired = "Approve only CREATE_PR for the exact frozen mission, commit and request ${requestedBinding.inputHash}",
                whyNow = "This single pull request action is required by the frozen delivery plan",
                options = listOf("DEFER", APPROVE_PR_ACTION),
                recommendedOption = "DEFER",
                effectIfDeferred = "Retain the operator mandate, tested source and zero-unapproved-spend gates",
                evidence = listOf(
                    run.mission.id,
                    checkNotNull(run.testedSnapshotHash),
                    checkNotNull(run.sourceFinalSha),
                ),
                risk = run.mission.contract.risk,
                itemsUnlocked = listOf(run.mission.itemId),
                recommendationReason = "Only this exact PR action remains blocked; independent work can continue",
                requestedBy = authority.actorId,
                runId = run.id,
                pullRequestAction = requestedBinding,
            ),
        )
        // A fresh refresh is used so expiry and consumption recorded by the service are seen
        // before the gate decides.
        val view = refreshMirrors().single { it.decision.id == actionId }
        val live = view.approvalState == ApprovalStateDto.APPROVED &&
            !view.decisionRequired &&
            view.decision.selectedOption == APPROVE_PR_ACTION &&
            (view.expiresAt?.let { kotlinx.datetime.Instant.parse(it) > Clock.System.now() } ?: true)
        if (!live) throw DeliveryGate(
            DeliveryState.BLOCKED_HUMAN,
            "Independent approval required for CREATE_PR; decision=$actionId",
        )
        val binding = view.decision
        // An already consumed decision is reused only if the check below confirms it names this
        // run, this operator and this exact binding.
        val consumed = if (binding.consumedBy == null) consume(actionId, run.id) else binding
        require(
            consumed.consumedBy == run.id &&
                consumed.decidedBy == authority.operatorId &&
                consumed.pullRequestAction == requestedBinding &&
                consumed.selectedOption == APPROVE_PR_ACTION,
        ) { "Canonical approval does not bind this exact PR action" }
        // updateWithArtifact hands the workflow artifact to the update lambda, so the binding is
        // recomputed from the artifact contents read with the state being written.
        store.updateWithArtifact(pullRequestWorkflowPath(run)) { state, artifact ->
            val current = state.runs.single { it.id == run.id }
            val frozenWorkflows = deliveryJson.decodeFromString(
                DeliveryWorkflowSnapshot.serializer(),
                artifact,
            )
            // Concurrent mutation must not let a PR be made against newer inputs than
            // those canonical approval just consumed.
            require(current.mission == run.mission) {
                "Frozen PR inputs changed during canonical approval consumption"
            }
            require(pullRequestActionBinding(current, frozenWorkflows) == requestedBinding) {
                "Frozen PR inputs changed during canonical approval consumption"
            }
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id)
                        it.copy(appliedDecisionIds = it.appliedDecisionIds + actionId)
                    else it
                },
            )
        }
    }

    // Replaces an expired or rejected CREATE_PR approval and repoints the run's blocker, refusing
    // if the run moved past the PR step or its inputs changed.
    fun renewPullRequestAction(id: String): DeliveryDecision {
        val operator = authenticateOperator(authority.operatorId)
        require(
            operator == authority.operatorId &&
                operator != authority.actorId,
        )
        val view = current().single { it.decision.id == id }
        val decision = view.decision
        val binding = decision.pullRequestAction
            ?: error("Only an exact PR approval can be renewed")
        val run = store.read().runs.single { it.id == decision.runId }
        // The replacement id is computed before the blocker check so the blocker may name either
        // this decision or its own derived replacement. A retry after the blocker was already
        // repointed therefore still passes.
        val replacementId =
            "delivery-pr-action-renew-${deliveryHash("$id:${binding.inputHash}").take(32)}"
        val blocked = run.state == DeliveryState.BLOCKED_HUMAN &&
            matchesPullRequestAction(decision, run) &&
            run.blocker?.reason in setOf(
                "Independent approval required for CREATE_PR; decision=$id",
                "Independent approval required for CREATE_PR; decision=$replacementId",
            )
        require(blocked) {
            "Renewal requires the same approval-blocked step and frozen PR inputs"
        }
        val expired = view.approvalState == ApprovalStateDto.EXPIRED ||
            view.approvalState == ApprovalStateDto.REJECTED ||
            view.expiresAt?.let { kotlinx.datetime.Instant.parse(it) <= Clock.System.now() } == true
        require(expired) { "Pending or live approved authority cannot be renewed" }
        // The renewed gate's expiry may move, but the run must still be inside its frozen time
        // budget, measured with missionNow.
        val ageMs = java.time.Duration.between(Instant.parse(run.startedAt), missionNow()).toMillis()
        // Renewal moves this gate's expiry, never the mission deadline.
        require(ageMs in 0..<run.mission.contract.budget.timeBudgetMs) {
            "Renewal cannot extend the frozen mission deadline"
        }
        // Because the id is deterministic, a retried renewal returns the stored replacement
        // instead of creating a second one.
        val replacement = request(requestPayload(decision).copy(id = replacementId))
        // The replacement blocker is attached only if the run is unchanged.
        store.update { state ->
            require(state.runs.single { it.id == run.id } == run) {
                "Frozen run changed during operator renewal"
            }
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id) it.copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.BLOCKED_HUMAN,
                            "Independent approval required for CREATE_PR; decision=${replacement.id}",
                        ),
                    ) else it
                },
            )
        }
        return replacement
    }

    // The step test comes first, so a run at another step returns false without reading the
    // workflow artifact.
    internal fun matchesPullRequestAction(decision: DeliveryDecision, run: DeliveryRun): Boolean {
        if (run.currentStep != DeliveryStep.PR) return false
        val binding = decision.pullRequestAction ?: return false
        return binding == pullRequestActionBinding(run)
    }

    // Reads and decodes the stored workflow snapshot for the run's final source, and rejects it
    // unless its source and base hashes equal the run's.
    internal fun frozenPullRequestWorkflows(run: DeliveryRun): DeliveryWorkflowSnapshot {
        val workflows = deliveryJson.decodeFromString(
            DeliveryWorkflowSnapshot.serializer(),
            store.readArtifact(pullRequestWorkflowPath(run)),
        )
        require(
            workflows.sourceSha == run.sourceFinalSha &&
                workflows.baseSha == run.mission.sourceBaseSha,
        ) { "Stored workflow inputs do not bind this exact mission commit" }
        return workflows
    }

    // The final source hash must be exactly 40 lowercase hex characters, so the artifact path
    // under the run's directory can hold nothing else.
    private fun pullRequestWorkflowPath(run: DeliveryRun): String {
        val sourceFinalSha = checkNotNull(run.sourceFinalSha)
        require(Regex("[0-9a-f]{40}").matches(sourceFinalSha))
        return "Artifacts/${run.id}/workflow-source-$sourceFinalSha.json"
    }

    /**
     * Hashes the exact inputs a single CREATE_PR approval binds: the independently
     * reviewed, positively tested source and its frozen workflows.
     */
    private fun pullRequestActionBinding(
        run: DeliveryRun,
        workflows: DeliveryWorkflowSnapshot = frozenPullRequestWorkflows(run),
    ): DeliveryPullRequestApproval {
        // Each binding is usable only at the PR step; the default workflows argument has already
        // read the stored artifact by this point.
        require(run.currentStep == DeliveryStep.PR) { "PR approval cannot be reused at another delivery step" }
        // A negative review, failed gate or stale receipt cannot be cured by a human
        // approval.
        require(
            run.independentReviewApproved &&
                run.testedSnapshotHash != null &&
                Regex("[0-9a-f]{64}").matches(run.testedSnapshotHash) &&
                run.changedPaths.isNotEmpty() &&
                run.changedPaths.distinct().size == run.changedPaths.size &&
                run.changedPaths.all { it in run.mission.contract.scopePaths } &&
                run.testReceipts.isNotEmpty() &&
                run.testReceipts.all {
                    // Every receipt must have exit code 0, the tested snapshot hash and a contract
                    // command, and every contract command needs a receipt. Receipts with an
                    // argument ending in ":compileKotlin" are then set aside, and the rest must be
                    // non-empty and each prove the contract. For example, a compile-only run gives
                    // no remaining evidence and fails.
                    it.exitCode == 0 &&
                        it.snapshotHash == run.testedSnapshotHash &&
                        it.command in run.mission.contract.testCommands
                } &&
                run.mission.contract.testCommands.all { expected ->
                    run.testReceipts.any { it.command == expected }
                } &&
                run.testReceipts.filterNot { receipt ->
                    receipt.command.any { it.endsWith(":compileKotlin") }
                }.let { evidence ->
                    evidence.isNotEmpty() &&
                        evidence.all { it.summary?.proves(run.mission.contract) == true }
                },
        ) { "PR approval requires the exact independently reviewed source and positive frozen tests" }
        // The workflow snapshot must name the run's final source and the mission's base, so
        // workflows from another commit cannot be bound.
        require(
            workflows.sourceSha == run.sourceFinalSha &&
                workflows.baseSha == run.mission.sourceBaseSha,
        ) { "Workflow inputs do not bind this exact mission commit" }
        // The hash covers an insertion-ordered map led by a version tag. Changed paths are sorted,
        // so their order does not alter the hash, but receipts and evidence keep their stored
        // order. A change to any listed input, including the provider input derived from the run,
        // gives a new input hash.
        return DeliveryPullRequestApproval(
            inputHash = deliveryHash(
                deliveryJson.encodeToString(
                    kotlinx.serialization.builtins.MapSerializer(
                        String.serializer(),
                        String.serializer(),
                    ),
                    linkedMapOf(
                        "version" to "delivery-pr-action-v1",
                        "action" to "CREATE_PR",
                        "runId" to run.id,
                        "missionHash" to deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), run.mission)),
                        "repository" to "example-org/example-repo",
                        "repositoryId" to checkNotNull(run.repositoryId),
                        "worktreeId" to checkNotNull(run.worktreeId),
                        "sourceFinalSha" to checkNotNull(run.sourceFinalSha),
                        "testedSnapshotHash" to checkNotNull(run.testedSnapshotHash),
                        "changedPaths" to deliveryJson.encodeToString(
                            ListSerializer(String.serializer()),
                            run.changedPaths.sorted(),
                        ),
                        // This is the full durable receipt order, not the narrower
                        // positive-proof summary checked above.
                        "testReceiptsHash" to deliveryHash(
                            deliveryJson.encodeToString(
                                ListSerializer(DeliveryTestReceipt.serializer()),
                                run.testReceipts,
                            ),
                        ),
                        "evidenceHash" to deliveryHash(
                            deliveryJson.encodeToString(
                                ListSerializer(DeliveryEvidence.serializer()),
                                run.evidence,
                            ),
                        ),
                        "workflowSnapshotHash" to deliveryHash(
                            deliveryJson.encodeToString(DeliveryWorkflowSnapshot.serializer(), workflows),
                        ),
                        "providerInputHash" to deliveryHash(
                            deliveryJson.encodeToString(
                                kotlinx.serialization.builtins.MapSerializer(
                                    String.serializer(),
                                    String.serializer(),
                                ),
                                deliveryPullRequestInput(run),
                            ),
                        ),
                    ),
                ),
            ),
        )
    }

    // Stores a publication as the run's pending card publication after checking that it targets
    // the mission's card and that its run hash matches the run. It returns the run as it stands
    // after the write.
    internal fun freezeTrelloPublication(
        run: DeliveryRun,
        publication: DeliveryTrelloPublication,
    ): DeliveryRun {
        store.controls()
        // Publication cannot choose a card or rewrite the canonical mandate.
        authority.requireMandatedAction("UPDATE_TRELLO", authority.tenantId, authority.actorId)
        require(
            run.mission.authority == authority &&
                publication.cardId == run.mission.cardId &&
                publication.runInputHash == deliveryTrelloRunHash(run),
        ) { "Publication must freeze this exact run and canonical card" }
        // A different pending publication cannot replace an incomplete one.
        return store.update { state ->
            val current = state.runs.single { it.id == run.id }
            // A pending publication can only be re-frozen with an identical one; any different
            // publication is refused until the pending one clears.
            require(
                current.pendingTrelloPublication == null ||
                    current.pendingTrelloPublication == publication,
            ) { "An incomplete exact publication cannot be replaced" }
            // The hash proves the run's inputs did not change since the publication
            // was built.
            require(
                deliveryTrelloRunHash(deliveryTrelloRun(current, publication)) ==
                    publication.runInputHash,
            ) { "Run changed before publication was frozen" }
            // store.update returns the new state, from which the updated run is picked to return.
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id) it.copy(pendingTrelloPublication = publication) else it
                },
            )
        }.runs.single { it.id == run.id }
    }

    // Gates the card publication: it checks the mandate and deadline, then, if approval is
    // required, requests, verifies and consumes an approval bound to the pending publication.
    // Finally it records the decision id on the run.
    internal fun requireTrelloAction(run: DeliveryRun) {
        store.controls()
        authority.requireMandatedAction("UPDATE_TRELLO", authority.tenantId, authority.actorId)
        require(run.mission.authority == authority) {
            "Publication approval cannot alter the frozen mandate"
        }
        // requireTrelloDeadline may let an expired run through when it publishes a failure, unlike
        // the deadline checks for the other actions.
        requireTrelloDeadline(run)
        if ("UPDATE_TRELLO" !in authority.approvalRequiredActions) return
        val requestedBinding = trelloActionBinding(run)
        // One snapshot supplies both the run and the decisions the checkpoint check inspects.
        val persisted = store.read()
        val persistedRun = persisted.runs.single { it.id == run.id }
        require(
            persistedRun.mission == run.mission &&
                trelloActionBinding(persistedRun) == requestedBinding,
        ) { "Publication approval requires the persisted exact inputs" }
        // Another current blocker must be resolved before approval is requested.
        requireTrelloCheckpoint(persistedRun, requestedBinding, persisted)
        val existing = store.read().decisions.lastOrNull {
            it.runId == run.id && it.trelloAction == requestedBinding
        }
        // With no prior decision for this binding, the id hashes run id and input hash.
        val actionId = existing?.id ?: "delivery-trello-action-" +
            deliveryHash("${run.id}:${requestedBinding.inputHash}").take(32)
        request(
            DeliveryDecision(
                id = actionId,
                itemId = run.mission.itemId,
                missionId = run.mission.id,
                decisionRequired = "Approve only UPDATE_TRELLO for this exact same-card description and list destination ${requestedBinding.inputHash}",
                whyNow = "Publish the frozen delivery observation without granting any subsequent card change",
                options = listOf("DEFER", APPROVE_TRELLO_ACTION),
                recommendedOption = "DEFER",
                effectIfDeferred = "Preserve human-authored content, truthful acceptance and the original mandate",
                evidence = listOf(run.mission.id, requestedBinding.inputHash),
                risk = run.mission.contract.risk,
                itemsUnlocked = listOf(run.mission.itemId),
                recommendationReason = "Only this item's publication waits; other independent items may continue",
                requestedBy = authority.actorId,
                runId = run.id,
                trelloAction = requestedBinding,
            ),
        )
        // The refresh makes expiry and consumption recorded by the service visible before the gate
        // below.
        val view = refreshMirrors().single { it.decision.id == actionId }
        val live = view.approvalState == ApprovalStateDto.APPROVED &&
            !view.decisionRequired &&
            view.decision.selectedOption == APPROVE_TRELLO_ACTION &&
            (view.expiresAt?.let { kotlinx.datetime.Instant.parse(it) > Clock.System.now() } ?: true)
        // An already consumed approval is re-verified below instead of requested again.
        if (view.decision.consumedBy == null && !live) throw DeliveryGate(
            DeliveryState.BLOCKED_HUMAN,
            "Independent approval required for UPDATE_TRELLO; decision=$actionId",
        )
        // Because the live check is skipped for a consumed decision, an approval this run already
        // consumed lets the publication proceed even after it expires.
        val binding = view.decision
        val consumed = if (binding.consumedBy == null) consume(actionId, run.id) else binding
        require(
            consumed.consumedBy == run.id &&
                consumed.decidedBy == authority.operatorId &&
                consumed.trelloAction == requestedBinding &&
                consumed.selectedOption == APPROVE_TRELLO_ACTION,
        ) { "Canonical approval does not bind this exact publication" }
        // The binding and checkpoint are re-checked against the state being written, so a run that
        // gained another blocker in between is not published.
        store.update { state ->
            val current = state.runs.single { it.id == run.id }
            require(
                current.mission == run.mission &&
                    trelloActionBinding(current) == requestedBinding,
            ) { "Frozen publication inputs changed during canonical consumption" }
            requireTrelloCheckpoint(current, requestedBinding, state)
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id)
                        it.copy(appliedDecisionIds = it.appliedDecisionIds + actionId)
                    else it
                },
            )
        }
    }

    // Replaces an expired or rejected publication approval and repoints the run's blocker, only
    // while the run waits on that exact, unconsumed publication approval.
    fun renewTrelloAction(id: String): DeliveryDecision {
        val operator = authenticateOperator(authority.operatorId)
        require(
            operator == authority.operatorId &&
                operator != authority.actorId,
        )
        val view = current().single { it.decision.id == id }
        val decision = view.decision
        val binding = decision.trelloAction
            ?: error("Only an exact same-card publication approval can be renewed")
        val run = store.read().runs.single { it.id == decision.runId }
        // The deadline is checked before any lookup, with the same failure-publication allowance
        // as the gate.
        requireTrelloDeadline(run)
        val replacementId =
            "delivery-trello-action-renew-${deliveryHash("$id:${binding.inputHash}").take(32)}"
        // The blocker must name this decision or its derived replacement, so a retried renewal
        // still passes. A consumed decision can never be renewed.
        val blocked = decision.consumedBy == null &&
            run.state == DeliveryState.BLOCKED_HUMAN &&
            matchesTrelloAction(decision, run) &&
            run.blocker?.reason in setOf(
                "Independent approval required for UPDATE_TRELLO; decision=$id",
                "Independent approval required for UPDATE_TRELLO; decision=$replacementId",
            )
        require(blocked) {
            "Renewal requires the same unconsumed, approval-blocked publication"
        }
        val expired = view.approvalState == ApprovalStateDto.EXPIRED ||
            view.approvalState == ApprovalStateDto.REJECTED ||
            view.expiresAt?.let { kotlinx.datetime.Instant.parse(it) <= Clock.System.now() } == true
        require(expired) { "Pending or live approved authority cannot be renewed" }
        // Because the replacement id is deterministic, a retry returns the stored replacement.
        val replacement = request(requestPayload(decision).copy(id = replacementId))
        // The blocker is repointed only if the run still equals the copy read above.
        store.update { state ->
            require(state.runs.single { it.id == run.id } == run) {
                "Frozen run changed during publication renewal"
            }
            state.copy(
                runs = state.runs.map {
                    if (it.id == run.id) it.copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.BLOCKED_HUMAN,
                            "Independent approval required for UPDATE_TRELLO; decision=${replacement.id}",
                        ),
                    ) else it
                },
            )
        }
        return replacement
    }

    // A run with no pending publication returns false; otherwise trelloActionBinding recomputes
    // the binding and throws if the publication no longer matches the run.
    internal fun matchesTrelloAction(decision: DeliveryDecision, run: DeliveryRun): Boolean {
        val binding = decision.trelloAction ?: return false
        return run.pendingTrelloPublication != null &&
            binding == trelloActionBinding(run)
    }

    // The age must not be negative. It must be below the budget unless deliveryFailurePublication
    // returns true for the run. For example, with a 60-minute budget, a run aged 70 minutes passes
    // only in that case.
    private fun requireTrelloDeadline(run: DeliveryRun) {
        val ageMs = java.time.Duration.between(Instant.parse(run.startedAt), missionNow()).toMillis()
        require(
            ageMs >= 0 &&
                (ageMs < run.mission.contract.budget.timeBudgetMs || deliveryFailurePublication(run)),
        ) { "Publication cannot extend the frozen mission deadline or promote an expired run" }
    }

    // Accepts exactly four run states and refuses any other current blocker. The four are: still
    // at the checkpoint where the publication was frozen, resumed with no blocker, blocked on an
    // approval for this binding, or blocked on an incomplete attempt of this publication.
    private fun requireTrelloCheckpoint(
        run: DeliveryRun,
        binding: DeliveryTrelloApproval,
        decisions: DeliveryRuntimeState,
    ) {
        // Throws if no publication is pending, since every accepted state is measured against it.
        val publication = checkNotNull(run.pendingTrelloPublication)
        // Still at the checkpoint where the publication was frozen.
        val original = run.state == publication.state && run.blocker == publication.blocker
        // Resumed after approval with no current blocker.
        val resumed = run.state == DeliveryState.IN_PROGRESS && run.blocker == null
        // Blocked only on an approval request for this exact binding.
        val approvalBlocked = run.state == DeliveryState.BLOCKED_HUMAN &&
            decisions.decisions.any {
                it.runId == run.id &&
                    it.trelloAction == binding &&
                    run.blocker?.reason == "Independent approval required for UPDATE_TRELLO; decision=${it.id}"
            }
        // Blocked on an incomplete attempt of this same publication.
        val recovery = run.blocker?.reason?.startsWith(
            "Trello publication ${publication.runInputHash} incomplete: ",
        ) == true
        // If none of the four holds, the run has some other blocker, which an approval for this
        // publication cannot clear.
        require(original || resumed || approvalBlocked || recovery) {
            "Publication approval cannot override another current blocker"
        }
    }

    // Hashes the pending publication together with the run and mission, after checking the
    // publication still targets the mission's card and still matches the run's input hash.
    private fun trelloActionBinding(run: DeliveryRun): DeliveryTrelloApproval {
        val publication = run.pendingTrelloPublication
            ?: error("An exact pending publication is required")
        require(
            publication.cardId == run.mission.cardId &&
                deliveryTrelloRunHash(deliveryTrelloRun(run, publication)) == publication.runInputHash,
        ) { "Publication no longer binds the frozen run" }
        // The version tag and action name lead the insertion-ordered map, so this hash cannot
        // equal a Git or PR binding over the same run.
        return DeliveryTrelloApproval(
            deliveryHash(
                deliveryJson.encodeToString(
                    kotlinx.serialization.builtins.MapSerializer(
                        String.serializer(),
                        String.serializer(),
                    ),
                    linkedMapOf(
                        "version" to "delivery-trello-action-v1",
                        "action" to "UPDATE_TRELLO",
                        "runId" to run.id,
                        "missionHash" to deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), run.mission)),
                        "publicationHash" to deliveryHash(deliveryJson.encodeToString(DeliveryTrelloPublication.serializer(), publication)),
                    ),
                ),
            ),
        )
    }

    // Builds the binding for one Git action, valid only at its own step, from the reviewed, tested
    // source of the run.
    private fun gitActionBinding(run: DeliveryRun, action: String): DeliveryGitActionApproval {
        require(action in setOf("COMMIT", "PUSH_FEATURE_BRANCH"))
        require(
            (action == "COMMIT" && run.currentStep == DeliveryStep.COMMIT) ||
                (action == "PUSH_FEATURE_BRANCH" && run.currentStep == DeliveryStep.PUSH),
        ) { "Git approval cannot be reused at another delivery step" }
        // Receipts need only exit 0 and the tested snapshot hash here; unlike the PR binding there
        // is no per-command coverage or proof check.
        require(
            run.independentReviewApproved &&
                run.testedSnapshotHash != null &&
                Regex("[0-9a-f]{64}").matches(run.testedSnapshotHash) &&
                run.testReceipts.isNotEmpty() &&
                run.testReceipts.all {
                    it.exitCode == 0 && it.snapshotHash == run.testedSnapshotHash
                } && run.changedPaths.isNotEmpty() &&
                run.changedPaths.distinct().size == run.changedPaths.size &&
                run.changedPaths.all { it in run.mission.contract.scopePaths },
        ) {
            "Git approval requires the exact independently reviewed tested source"
        }
        // The action name is kept in clear alongside the hash, so a commit binding and a push
        // binding over the same run always differ.
        return DeliveryGitActionApproval(
            action = action,
            inputHash = deliveryHash(
                deliveryJson.encodeToString(
                    kotlinx.serialization.builtins.MapSerializer(
                        String.serializer(),
                        String.serializer(),
                    ),
                    linkedMapOf(
                        "version" to "delivery-git-action-v1",
                        "action" to action,
                        "runId" to run.id,
                        "missionHash" to deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), run.mission)),
                        "repositoryId" to checkNotNull(run.repositoryId),
                        "worktreeId" to checkNotNull(run.worktreeId),
                        "testedSnapshotHash" to checkNotNull(run.testedSnapshotHash),
                        "changedPaths" to deliveryJson.encodeToString(
                            ListSerializer(String.serializer()),
                            run.changedPaths.sorted(),
                        ),
                        "testReceiptsHash" to deliveryHash(
                            deliveryJson.encodeToString(
                                ListSerializer(DeliveryTestReceipt.serializer()),
                                run.testReceipts,
                            ),
                        ),
                        "commitFromFrozenIndex" to run.commitFromFrozenIndex.toString(),
                        "sourceFinalSha" to if (action == "COMMIT") "" else {
                            // For a COMMIT the slot holds an empty string; a push binds the final
                            // source hash, which must be 40 lowercase hex characters.
                            val sourceFinalSha = checkNotNull(run.sourceFinalSha)
                            require(Regex("[0-9a-f]{40}").matches(sourceFinalSha)) {
                                "Push approval requires the exact commit"
                            }
                            sourceFinalSha
                        },
                    ),
                ),
            ),
        )
    }

    // Checks that a decision names this run, its mission and item, and that the run's mission
    // still carries this queue's authority. single throws if the run is missing or appears twice.
    private fun requireRun(
        decision: DeliveryDecision,
        runId: String,
        state: DeliveryRuntimeState = store.read(),
    ) {
        val run = state.runs.single { it.id == runId }
        require(
            decision.runId == runId &&
                decision.missionId == run.mission.id &&
                decision.itemId == run.mission.itemId &&
                run.mission.authority == authority,
        ) { "Human decision does not bind this exact frozen mission and run" }
    }

    // Strips the four fields filled in after the request, leaving the frozen statement that is
    // compared and hashed.
    private fun requestPayload(decision: DeliveryDecision) = decision.copy(
        decidedBy = null,
        selectedOption = null,
        consumedBy = null,
        approvalId = null,
    )

    // Derives the canonical approval target from the request payload, so any change to the frozen
    // statement yields a different target and breaks the lookup of the bound approval.
    private fun target(decision: DeliveryDecision): String {
        val immutable = deliveryJson.encodeToJsonElement(
            DeliveryDecision.serializer(),
            requestPayload(decision),
        ).jsonObject
        // Action keys whose field is null are dropped, so the hashed content carries only the
        // action binding actually set.
        val content = deliveryJson.encodeToString(
            kotlinx.serialization.json.JsonObject.serializer(),
            kotlinx.serialization.json.JsonObject(
                immutable.filterKeys {
                    (it != "gitAction" || decision.gitAction != null) &&
                        (it != "pullRequestAction" || decision.pullRequestAction != null) &&
                        (it != "trelloAction" || decision.trelloAction != null)
                },
            ),
        )
        // The target is prefixed with the tenant id, and the hash covers the mandate reference
        // plus the content. The same decision under another tenant or mandate therefore maps to a
        // different target.
        return "delivery-decision:${authority.tenantId}:" +
            deliveryHash(authority.mandateRef + content)
    }

    private fun canonical(decision: DeliveryDecision): ApprovalRequestDto = canonicalState(decision).approval

    // Requires a bound approval id and asks the service for the execution matching this kind,
    // target and actor. A null answer becomes an IllegalArgumentException, which the gates do not
    // catch.
    private fun canonicalState(decision: DeliveryDecision): ApprovalExecutionState {
        val id = checkNotNull(decision.approvalId)
        return approvals.findBoundExecution(id, KIND, target(decision), authority.actorId)
            ?: throw IllegalArgumentException(
                "Canonical human approval does not bind this exact tenant-owned decision",
            )
    }

    // The approve constants are stored inside each decision's options and compared with
    // selectedOption. Changing a value would stop stored decisions from ever matching a gate.
    companion object {
        private const val KIND = "DELIVERY_DECISION"
        const val APPROVE_GIT_ACTION = "APPROVE_EXACT_GIT_ACTION"
        const val APPROVE_PR_ACTION = "APPROVE_EXACT_PR_ACTION"
        const val APPROVE_TRELLO_ACTION = "APPROVE_EXACT_TRELLO_PUBLICATION"
    }
}
