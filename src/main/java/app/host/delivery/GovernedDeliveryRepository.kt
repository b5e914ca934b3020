/*
 * Runs a governed Git delivery against one owned checkout (repo) and its canonical repository path
 * (canonicalRepo), behind the configured authority, the delivery store and the host registries.
 * Each operation first re-observes Git state through checked and observed, such as remote URLs,
 * top-level path, worktree list and HEAD, and compares it with stored runs and registrations. Only
 * then does it delegate to a GitService whose policy object binds each request to a stored run and
 * authorises the action. A run goes through prepare, assertStable, commit, workflowSnapshot and
 * push, then release; the recovery verifiers check the state a run left behind. Failures surface
 * as DeliveryGate carrying a DeliveryState, or as IllegalArgumentException or
 * IllegalStateException from require, check and error calls.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.security.AuditResult
import app.host.security.SecurityAuditType
import app.host.session.GitService
import app.host.session.RepositoryRegistryService
import app.host.session.ScopeClaimService
import app.host.session.ShellExecutionBoundary
import app.host.session.WorktreeService
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.RegisterRepositoryRequest
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.contracts.http.WorktreeStatusDto

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString

/**
 * canonicalRepositoryPath defaults to config.repositoryPath, so repo and canonicalRepo are the
 * same path unless a separate worktree path is supplied. controlledTopology takes a different
 * branch in each case.
 */
class GovernedDeliveryRepository(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
    canonicalRepositoryPath: String = config.repositoryPath,
) : DeliveryRepositoryPort {
    /**
     * Both paths pass through boundary.requireOwned at construction, before any Git command runs
     * against them.
     */
    private val repo = boundary.requireOwned(Path.of(config.repositoryPath)).toFile()
    private val canonicalRepo = boundary.requireOwned(Path.of(canonicalRepositoryPath)).toFile()
    /**
     * HostRuntime supplies the registries, shell boundary, audit service and approval service that
     * every method below reaches through this field.
     */
    private val runtime = HostRuntime
    /**
     * Every COMMIT and PUSH_FEATURE_BRANCH approval is checked through this queue, from the
     * default policy and from commit and push.
     */
    private val decisions = HumanDecisionQueue(store, runtime.approvalService, config.authority)
    /**
     * The default policy of the shared git instance. The foundation and read policies further down
     * delegate to it with "by policy" and replace only binding and authorised.
     */
    private val policy = object : GitService.GitDeliveryPolicy {
        override fun binding(request: GitService.GitDeliveryRequest): GitService.GitDeliveryBinding? {
            // singleOrNull returns null when no stored run, or more than one, carries this mission
            // id, so the request is refused in both cases.
            val run = store.read().runs.singleOrNull { it.mission.id == request.missionId } ?: return null
            // The request's repository, worktree and branch must equal the frozen run. The
            // mission's authority must also equal the configured authority.
            if (run.repositoryId != request.repositoryId || run.worktreeId != request.worktreeId ||
                run.mission.branch != request.branch || run.mission.authority != config.authority) {
                return null
            }
            val repository = runtime.repositoryRegistryRepository.find(request.repositoryId) ?: return null
            val worktree = runtime.worktreeRepository.find(request.worktreeId) ?: return null
            // preparing is true only for a run still in DISCOVER with no completed steps and no
            // final SHA, whose registered branch is the checkout's current branch and whose
            // expected head is the live HEAD. Because && short-circuits, the two git calls run
            // only when the earlier conditions hold.
            val preparing = run.currentStep == DeliveryStep.DISCOVER &&
                run.completedSteps.isEmpty() && run.sourceFinalSha == null &&
                worktree.branch == checked("branch", "--show-current") &&
                request.expectedHead == checked("rev-parse", "HEAD")
            // The registry paths must match canonicalRepo and repo, and the remote must be the
            // authorised URL. The registered branch may differ from the mission branch only while
            // preparing, which lets startDeliveryBranch switch branches.
            if (repository.canonicalPath != canonicalRepo.path ||
                worktree.canonicalPath != repo.path ||
                repository.remoteUrl != config.authorisedRemoteUrl ||
                worktree.repositoryId != repository.id ||
                (worktree.branch != run.mission.branch && !preparing)) return null
            // The registered worktree path is checked against the boundary again before a binding
            // is handed to GitService.
            boundary.requireOwned(Path.of(worktree.canonicalPath))
            // The binding limits the permitted paths to the mission's scope paths. It carries the
            // run's handoff receipt when one was saved, and null otherwise.
            return GitService.GitDeliveryBinding(
                repository.id,
                worktree.id,
                repo,
                run.mission.branch,
                config.authorisedRemoteUrl,
                run.mission.contract.scopePaths,
                config.authority.mandateRef,
                run.mission.sourceBaseSha,
                handoff = handoff(run),
            )
        }

        // The request must carry the configured tenant and actor. COMMIT and PUSH_FEATURE_BRANCH
        // then need a human decision for the stored run, and any other action needs only the
        // operator mandate.
        override fun authorised(
            request: GitService.GitDeliveryRequest,
            binding: GitService.GitDeliveryBinding,
            action: String,
        ): Boolean {
            if (request.actorId != config.authority.actorId || request.tenantId != config.authority.tenantId) return false
            store.controls()
            return try {
                // authorised receives a binding, and binding only produces one when exactly one
                // run has this mission id, so single normally finds it.
                if (action in setOf("COMMIT", "PUSH_FEATURE_BRANCH")) {
                    decisions.requireGitAction(
                        store.read().runs.single { it.mission.id == request.missionId }, action,
                    )
                } else {
                    config.authority.requireAction(action, request.tenantId, request.actorId)
                }
                true
            } catch (gate: DeliveryGate) {
                record(request, action, "DENIED", "INDEPENDENT_ACTION_APPROVAL")
                throw gate
            } catch (e: IllegalArgumentException) {
                record(request, action, "DENIED", "OPERATOR_MANDATE")
                false
            }
        }

        // Maps the disposition onto audit values. DENIED gives POLICY_DENIAL with DENIED, STARTED
        // gives INFO and SUCCEEDED gives SUCCESS; any other disposition gives FAILURE. Tenant and
        // actor always come from config, not from the request. A null receipt yields a detail such
        // as "STARTED:".
        override fun record(
            request: GitService.GitDeliveryRequest,
            action: String,
            disposition: String,
            receipt: String?,
        ) {
            runtime.securityAuditService.record(
                type = if (disposition == "DENIED") SecurityAuditType.POLICY_DENIAL
                else SecurityAuditType.ACTION_EXECUTION,
                tenantId = config.authority.tenantId,
                actorId = config.authority.actorId,
                targetId = request.missionId,
                action = action,
                operationId = "delivery-level-4-v1",
                result = when (disposition) {
                    "STARTED" -> AuditResult.INFO
                    "SUCCEEDED" -> AuditResult.SUCCESS
                    "DENIED" -> AuditResult.DENIED
                    else -> AuditResult.FAILURE
                },
                evidenceReferenceIds = listOf(config.authority.mandateRef),
                detail = "$disposition:${receipt.orEmpty()}",
            )
        }

        // A credential is issued only to the configured tenant and actor; any other pair gets
        // null.
        override fun credential(request: GitService.GitDeliveryRequest): GitService.GitDeliveryCredential? =
            if (request.tenantId == config.authority.tenantId && request.actorId == config.authority.actorId)
                ownedDeliveryGithubCredential(config)
            else null
    }
    /**
     * Shared service for run-bound operations. The foundation and canonical-read paths build their
     * own GitService instances with narrower policies.
     */
    private val git = GitService(runtime.shellBoundary, runtime.broadcaster, policy)

    /**
     * There are three modes. With no operation policy, the checkout must be the only worktree.
     * When repo is canonicalRepo, the top level must be the canonical path. Otherwise repo must be
     * the one active registration at its path, owned by this repository, located where the
     * operation policy places its branch, and sharing the canonical Git common directory.
     */
    private fun controlledTopology(): Boolean {
        val operation = store.requireOperationPolicy(config)
        // Without an operation policy the checkout must be the repository's only worktree.
        if (operation == null) {
            // Porcelain output opens each worktree block with a "worktree <path>" line. A main
            // checkout plus one linked worktree counts 2 and fails.
            return observed("worktree", "list", "--porcelain").lineSequence().count { it.startsWith("worktree ") } == 1
        }
        if (repo == canonicalRepo) return checked("rev-parse", "--show-toplevel") == canonicalRepo.path
        val registered = runtime.worktreeService.list().singleOrNull {
            it.canonicalPath == repo.path && it.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED)
        } ?: return false
        if (registered.repositoryId != registeredRepositoryId() ||
            repo.toPath() != operation.worktree(registered.branch)
        ) return false
        // A linked worktree reports the canonical repository's common directory. A failed or
        // non-zero canonical run yields null, which never equals the string from checked, so the
        // result is false.
        val commonDir = checked("rev-parse", "--path-format=absolute", "--git-common-dir")
        val canonicalCommonDir = when (
            val result = runtime.shellBoundary.runGit(
                canonicalRepo, "rev-parse", "--path-format=absolute", "--git-common-dir",
            )
        ) {
            is ShellExecutionBoundary.Result.Ok ->
                result.value.stdoutRedacted.orEmpty().trim().takeIf { result.value.exitCode == 0 }
            is ShellExecutionBoundary.Result.Failure -> null
        }
        return commonDir == canonicalCommonDir
    }
    /**
     * A GitService failure becomes a DeliveryGate through required.
     */
    override fun head(): String = required(git.currentHead(repo))

    /**
     * Builds an identity record of the checkout. handoffExistingCheckout takes it before and after
     * binding to prove nothing moved. It needs the READ mandate and the exact controlled topology.
     */
    override fun checkoutSnapshot(): Map<String, String> {
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        // With --all, git prints every configured URL on its own line. A second fetch or push URL
        // therefore leaves multi-line output that cannot equal the single authorised URL.
        require(
            checked("rev-parse", "--show-toplevel") == repo.path &&
                checked("remote", "get-url", "--all", "origin") == config.authorisedRemoteUrl &&
                checked("remote", "get-url", "--push", "--all", "origin") == config.authorisedRemoteUrl &&
                controlledTopology(),
        ) { "Exact controlled Colter checkout identity required" }
        val branch = required(git.currentBranch(repo))
        // main and master are refused, so only a feature branch can be recorded.
        require(branch.isNotBlank() && branch !in setOf("main", "master")) { "Feature checkout required" }
        val repositoryId = registeredRepositoryId()
        val worktrees = runtime.worktreeService.list().filter {
            it.repositoryId == repositoryId && it.canonicalPath == repo.path &&
                it.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED)
        }
        // Two or more active registrations at this path are refused. With none, the snapshot
        // simply omits worktreeId.
        require(worktrees.size <= 1) { "Ambiguous registered checkout identity" }
        // The top-anchored exclude pathspec leaves the vault Observe subtree out of the dirty
        // catalogue. GitService.dirtyPaths parses the NUL-separated status entries.
        val dirty = GitService.dirtyPaths(
            observed(
                "--no-optional-locks",
                "status",
                "--porcelain=v1",
                "-z",
                "--untracked-files=all",
                "--",
                ".",
                ":(top,exclude)vault/Products/Nettstay/Observe/**",
            ),
        )
        // git rev-parse --git-path may print a path relative to the worktree, so it is resolved
        // against repo before the boundary check.
        val indexPath = boundary.requireOwned(
            Path.of(checked("rev-parse", "--git-path", "index")).let {
                if (it.isAbsolute) it else repo.toPath().resolve(it)
            },
        )
        // NOFOLLOW_LINKS makes a symlinked or missing index fail, so only a real index file is
        // hashed.
        require(Files.isRegularFile(indexPath, LinkOption.NOFOLLOW_LINKS)) {
            "Exact checkout index required"
        }
        // linkedMapOf keeps the key order stable in the serialized receipt. The dirty list is
        // sorted before hashing, so the catalogue hash does not depend on status order. worktreeId
        // is appended only when exactly one registration exists.
        return linkedMapOf(
            "repository" to config.repositoryName,
            "repositoryId" to repositoryId,
            "worktree" to repo.path,
            "branch" to branch,
            "head" to head(),
            "dirtyPathCount" to dirty.size.toString(),
            "dirtyPathCatalogueHash" to deliveryHash(
                deliveryJson.encodeToString(
                    ListSerializer(String.serializer()),
                    dirty.sorted(),
                ),
            ),
            "indexSha256" to deliveryHash(Files.readAllBytes(indexPath)),
            "workingBytesChanged" to "false",
            "additionalWorktreeCreated" to "false",
        ) + worktrees.singleOrNull()?.let { mapOf("worktreeId" to it.id) }.orEmpty()
    }

    /**
     * Binds the current checkout as the delivery worktree. The steps run in order: operator
     * identity, authority epoch, sole-worktree identity, snapshot, binding, second snapshot,
     * comparison, saved receipt, audit. The receipt is saved only after both snapshots agree.
     */
    override fun handoffExistingCheckout(): Map<String, String> {
        DeliveryOperatorIdentity.requireOperator(config.authority.operatorId)
        store.controls()
        // With no bound operator delegation the epoch is null, and error throws
        // IllegalStateException before any Git call.
        val authority = DeliveryRuntimeAuthority(config, store).epoch()
            ?: error("Existing checkout handoff requires the bound native operator delegation")
        require(
            checked("rev-parse", "--show-toplevel") == repo.path &&
                checked("remote", "get-url", "--all", "origin") == config.authorisedRemoteUrl &&
                checked("remote", "get-url", "--push", "--all", "origin") == config.authorisedRemoteUrl &&
                observed("worktree", "list", "--porcelain").lineSequence().count { it.startsWith("worktree ") } == 1,
        ) { "Existing checkout handoff requires the exact sole Colter repository" }
        val before = checkoutSnapshot()
        val branch = before.getValue("branch")
        val head = before.getValue("head")
        val repositoryId = registeredRepositoryId()
        // The session id embeds the first 24 characters of the authority hash.
        val worktreeId = when (
            val result = runtime.worktreeService.bindExistingDeliveryWorktree(
                repositoryId = repositoryId,
                expectedBranch = branch,
                expectedHead = head,
                sessionId = "delivery-owner-handoff-${authority.take(24)}",
            )
        ) {
            is WorktreeService.Result.Ok -> result.value.worktreeId
            is WorktreeService.Result.Failure -> throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Existing checkout handoff failed: ${result.code}",
            )
        }
        val after = checkoutSnapshot()
        // Every key except worktreeId must be unchanged. before may lack worktreeId or already
        // hold the bound id, and after must hold it. For example, before without an id and after
        // with "w1", where binding returned "w1", passes. Before holding "w0" with "w1" bound
        // fails.
        require(
            before.filterKeys { it != "worktreeId" } == after.filterKeys { it != "worktreeId" } &&
                before["worktreeId"]?.let { it == worktreeId } != false && after["worktreeId"] == worktreeId,
        ) { "Checkout HEAD, index or unrelated dirty catalogue changed during handoff" }
        // prepare and prepareHandoff later read this receipt from the fixed artifact path when no
        // operation policy selects a checkout.
        val receipt = after + linkedMapOf(
            "authorityRequestHash" to authority,
            "observedAt" to deliveryNow(),
        )
        store.saveArtifact(
            "Artifacts/Authority/checkout-handoff.json",
            deliveryJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), receipt),
        )
        runtime.securityAuditService.record(
            SecurityAuditType.ACTION_EXECUTION,
            config.authority.tenantId,
            config.authority.operatorId,
            action = "DELIVERY_EXISTING_CHECKOUT_HANDOFF",
            targetId = worktreeId,
            operationId = "delivery-level-4-v1",
            result = AuditResult.SUCCESS,
            evidenceReferenceIds = listOf(authority),
            detail = "Exact existing Colter feature checkout bound; unrelated bytes retained",
        )
        return receipt
    }

    /**
     * With owningRunId null, refreshRemote defaults to true, and any active claim on the checkout
     * blocks the read.
     */
    fun fetchCanonicalMain(mainSha: String): String =
        fetchCanonicalMain(mainSha, owningRunId = null)

    /**
     * Each foundation entry builds a single-action GitService through foundationGit. This one
     * permits COMMIT only.
     */
    internal fun publishFoundation(candidate: DeliveryFoundationCandidate): String {
        val (service, request) = foundationGit(candidate, "COMMIT")
        return foundationResult(service.publishDeliveryCandidate(request, candidate.message))
    }

    internal fun pushFoundation(candidate: DeliveryFoundationCandidate, commit: String): String {
        val (service, request) = foundationGit(candidate, "PUSH_FEATURE_BRANCH", commit)
        return foundationResult(service.pushDeliveryCandidate(request, candidate.message))
    }

    /**
     * READ-only query. The null result passes through unchanged when GitService reports no remote
     * head.
     */
    internal fun remoteFoundationHead(candidate: DeliveryFoundationCandidate, commit: String): String? {
        val (service, request) = foundationGit(candidate, "READ", commit)
        return foundationResult(service.remoteDeliveryCandidateHead(request, candidate.message))
    }

    /**
     * The workflow snapshot is taken only after GitService confirms that the local candidate
     * commit equals the given commit.
     */
    internal fun foundationWorkflowSnapshot(
        candidate: DeliveryFoundationCandidate,
        commit: String,
    ): DeliveryWorkflowSnapshot {
        val (service, request) = foundationGit(candidate, "READ", commit)
        require(foundationResult(service.deliveryCandidateCommit(request, candidate.message)) == commit) {
            "Workflow policy requires the exact local foundation commit"
        }
        return workflowSnapshot(commit, candidate.baseSha)
    }

    /**
     * Builds a GitService that can perform exactly one action for one candidate. Actions listed as
     * approval-required are refused outright with BLOCKED_HUMAN, because this path never consults
     * the decision queue.
     */
    private fun foundationGit(
        candidate: DeliveryFoundationCandidate,
        allowedAction: String,
        commit: String? = null,
    ): Pair<GitService, GitService.GitDeliveryRequest> {
        if (allowedAction in config.authority.approvalRequiredActions) throw DeliveryGate(
            DeliveryState.BLOCKED_HUMAN,
            "Separate independent exact foundation $allowedAction authority is required",
        )
        config.authority.requireAction(allowedAction, config.authority.tenantId, config.authority.actorId)
        candidate.requireTestAttestation()
        // Reads the candidate base with no owning run, so any active claim blocks. refreshRemote
        // is passed as false explicitly, overriding the default true.
        fetchCanonicalMain(candidate.baseSha, null, false)
        if (head() != candidate.expectedWorktreeHead || required(git.currentBranch(repo)) != candidate.checkoutBranch) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Foundation checkout context changed")
        }
        val repositoryId = registeredRepositoryId()
        // Zero or several active registrations at repo, or one with the wrong repository or
        // branch, all end in the same STATE_CONFLICT.
        val worktreeId = runtime.worktreeService.list().filter {
            it.canonicalPath == repo.path && it.status !in setOf(
                WorktreeStatusDto.ARCHIVED,
                WorktreeStatusDto.REMOVED,
            )
        }.singleOrNull()?.takeIf {
            it.repositoryId == repositoryId && it.branch == candidate.checkoutBranch
        }?.id ?: throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Foundation requires one exact canonical worktree registration",
        )
        val request = GitService.GitDeliveryRequest(
            repositoryId,
            worktreeId,
            candidate.operationId,
            config.authority.tenantId,
            config.authority.actorId,
            candidate.checkoutBranch,
            candidate.expectedWorktreeHead,
        )
        // commitSha is null for the COMMIT step and the given commit for push and read.
        val publication = candidate.publication.copy(commitSha = commit)
        // record and credential come from the default policy. binding accepts only a request equal
        // to the one built above.
        val foundationPolicy = object : GitService.GitDeliveryPolicy by policy {
            override fun binding(input: GitService.GitDeliveryRequest): GitService.GitDeliveryBinding? {
                if (input != request) return null
                val registered = runtime.repositoryRegistryRepository.find(repositoryId) ?: return null
                val current = runtime.worktreeRepository.find(worktreeId) ?: return null
                if (registered.canonicalPath != canonicalRepo.path ||
                    registered.remoteUrl != config.authorisedRemoteUrl ||
                    current.canonicalPath != repo.path ||
                    current.repositoryId != repositoryId ||
                    current.branch != candidate.checkoutBranch
                ) return null
                // The permitted paths are the publication's file keys, and the base is the
                // candidate's, not a run's.
                return GitService.GitDeliveryBinding(
                    repositoryId,
                    worktreeId,
                    repo,
                    candidate.checkoutBranch,
                    config.authorisedRemoteUrl,
                    publication.files.keys.toList(),
                    config.authority.mandateRef,
                    candidate.baseSha,
                    publication,
                )
            }

            override fun authorised(
                input: GitService.GitDeliveryRequest,
                binding: GitService.GitDeliveryBinding,
                action: String,
            ): Boolean {
                // Only the single allowed action passes. Attestation and mandate are checked again
                // at use time. Any ACTIVE claim on the worktree blocks, and the remote and
                // sole-worktree state are observed once more.
                if (input != request || action != allowedAction) return false
                candidate.requireTestAttestation()
                config.authority.requireAction(action, input.tenantId, input.actorId)
                if (runtime.scopeClaimService.listForWorktree(worktreeId).any {
                        it.status == ScopeClaimStatusDto.ACTIVE
                    }
                ) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Active source claims prevent foundation publication")
                if (checked("remote", "get-url", "--all", "origin") != config.authorisedRemoteUrl ||
                    checked("remote", "get-url", "--push", "--all", "origin") != config.authorisedRemoteUrl ||
                    observed("worktree", "list", "--porcelain").lineSequence().count { it.startsWith("worktree ") } != 1
                ) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical foundation repository context changed")
                return true
            }
        }
        return GitService(runtime.shellBoundary, runtime.broadcaster, foundationPolicy) to request
    }

    /**
     * Failure codes map through deliveryFoundationFailureState, and the code and message are kept
     * in the gate text.
     */
    private fun <T> foundationResult(result: GitService.Result<T>): T {
        return when (result) {
            is GitService.Result.Ok -> result.value
            is GitService.Result.Failure -> throw DeliveryGate(
                deliveryFoundationFailureState(result.code),
                "Foundation publication failed: ${result.code}: ${result.message}",
            )
        }
    }

    /**
     * Reads the canonical main commit into the checkout under a temporary READ-only policy. It
     * first checks the remote, the topology, the registration, the claim ownership and the branch
     * alignment.
     */
    private fun fetchCanonicalMain(
        mainSha: String,
        owningRunId: String?,
        refreshRemote: Boolean = owningRunId == null,
    ): String {
        // Only a full 40-character lowercase hex SHA passes. An abbreviated or uppercase SHA is
        // rejected before any Git call.
        require(Regex("[0-9a-f]{40}").matches(mainSha)) { "An exact canonical main SHA is required" }
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        if (checked("remote", "get-url", "--all", "origin") != config.authorisedRemoteUrl ||
            checked("remote", "get-url", "--push", "--all", "origin") != config.authorisedRemoteUrl
        ) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical Colter remote changed before object read")
        if (!controlledTopology()) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical object read requires the sole controlled worktree")

        val repositoryId = registeredRepositoryId()
        val currentBranch = required(git.currentBranch(repo))
        val currentHead = head()
        // This string is the synthetic mission id of the request and the session id used if the
        // checkout must be bound. It is not a registered worktree id.
        val worktreeId = "delivery-main-read-$mainSha"
        val active = runtime.worktreeService.list().filter {
            it.canonicalPath == repo.path && it.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED)
        }
        // More than one active registration at repo, or one owned by another repository, stops the
        // read.
        if (active.size > 1 || active.any { it.repositoryId != repositoryId }) throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Canonical worktree registration changed before object read",
        )
        // An existing registration is reused. Otherwise the current checkout is bound at its
        // present branch and HEAD.
        val readWorktreeId = active.singleOrNull()?.id ?: when (
            val result = runtime.worktreeService.bindExistingDeliveryWorktree(
                repositoryId = repositoryId,
                expectedBranch = currentBranch,
                expectedHead = currentHead,
                sessionId = worktreeId,
            )
        ) {
            is WorktreeService.Result.Ok -> result.value.worktreeId
            is WorktreeService.Result.Failure -> throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Canonical read worktree binding failed: ${result.code}",
            )
        }
        val activeClaims = runtime.scopeClaimService.listForWorktree(readWorktreeId)
            .filter { it.status == ScopeClaimStatusDto.ACTIVE }
        // Every active claim must belong to owningRunId. When claims exist, a stored run with that
        // id and the configured authority must also exist. For example, owner "r1" with only "r1"
        // claims passes if run r1 is stored; one claim from "r2" blocks.
        if (!(activeClaims.all { it.agentRunId == owningRunId } &&
                (activeClaims.isEmpty() || store.read().runs.any {
                    it.id == owningRunId && it.mission.authority == config.authority
                }))
        ) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another canonical source claim prevents object maintenance")
        // A registration on another branch is tolerated only for the owning run still in DISCOVER,
        // on this repository and worktree, whose mission branch is the current branch and whose
        // base equals both HEAD and mainSha.
        if (active.singleOrNull()?.branch?.let { it != currentBranch } == true) {
            val preparing = store.read().runs.singleOrNull { it.id == owningRunId }
            if (!(
                    preparing != null && preparing.currentStep == DeliveryStep.DISCOVER &&
                        preparing.completedSteps.isEmpty() && preparing.sourceFinalSha == null &&
                        preparing.repositoryId == repositoryId && preparing.worktreeId == readWorktreeId &&
                        preparing.mission.authority == config.authority &&
                        preparing.mission.branch == currentBranch &&
                        preparing.mission.sourceBaseSha == currentHead && mainSha == currentHead
                    )
            ) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical worktree registration changed before object read")
            // The registration is realigned to the current branch so that readPolicy's branch
            // check below can pass.
            runtime.worktreeRepository.recordIdentity(
                id = readWorktreeId,
                branch = currentBranch,
                baseSha = mainSha,
                currentHead = currentHead,
            )
        }
        val request = GitService.GitDeliveryRequest(
            repositoryId = repositoryId,
            worktreeId = readWorktreeId,
            missionId = worktreeId,
            tenantId = config.authority.tenantId,
            actorId = config.authority.actorId,
            branch = currentBranch,
            expectedHead = currentHead,
        )
        // binding accepts only this exact request, with empty scope paths and mainSha as the base.
        // authorised allows only READ and then applies the default tenant, actor and mandate
        // checks.
        val readPolicy = object : GitService.GitDeliveryPolicy by policy {
            override fun binding(candidate: GitService.GitDeliveryRequest): GitService.GitDeliveryBinding? {
                if (candidate != request) return null
                val registered = runtime.repositoryRegistryRepository.find(repositoryId) ?: return null
                val worktree = runtime.worktreeRepository.find(readWorktreeId) ?: return null
                if (registered.canonicalPath != canonicalRepo.path ||
                    registered.remoteUrl != config.authorisedRemoteUrl ||
                    worktree.canonicalPath != repo.path ||
                    worktree.repositoryId != repositoryId || worktree.branch != currentBranch
                ) return null
                return GitService.GitDeliveryBinding(
                    repositoryId = repositoryId,
                    worktreeId = readWorktreeId,
                    worktree = repo,
                    branch = currentBranch,
                    remoteUrl = config.authorisedRemoteUrl,
                    scopePaths = emptyList(),
                    mandateRef = config.authority.mandateRef,
                    sourceBaseSha = mainSha,
                )
            }

            override fun authorised(
                candidate: GitService.GitDeliveryRequest,
                binding: GitService.GitDeliveryBinding,
                action: String,
            ): Boolean = candidate == request && action == "READ" && policy.authorised(candidate, binding, action)
        }
        // AUTHORITY_DENIED becomes BLOCKED_HUMAN, and UNBOUND_WORKTREE or STATE_CONFLICT become
        // STATE_CONFLICT. Any other code becomes BLOCKED_EXTERNAL.
        return when (
            val result = GitService(runtime.shellBoundary, runtime.broadcaster, readPolicy).fetchCanonicalMain(
                request,
                mainSha,
                refreshRemote,
            )
        ) {
            is GitService.Result.Ok -> result.value
            is GitService.Result.Failure -> throw DeliveryGate(
                when (result.code) {
                    "AUTHORITY_DENIED" -> DeliveryState.BLOCKED_HUMAN
                    "UNBOUND_WORKTREE", "STATE_CONFLICT" -> DeliveryState.STATE_CONFLICT
                    else -> DeliveryState.BLOCKED_EXTERNAL
                },
                "Canonical main object read failed: ${result.code}: ${result.message}",
            )
        }
    }

    /**
     * The order matters. The base is read with the run as owner, so refreshRemote is false. The
     * run is saved with its ids before prepareHandoff, because that step compares the ownership
     * receipt with run.worktreeId and request needs non-null ids. The branch is started, verified
     * and recorded before claims are acquired.
     */
    override fun prepare(run: DeliveryRun): DeliveryRepositoryBinding {
        store.controls()
        config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
        if (checked("remote", "get-url", "origin") != config.authorisedRemoteUrl ||
            checked("remote", "get-url", "--push", "--all", "origin") != config.authorisedRemoteUrl
        ) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Canonical Colter remote changed")
        fetchCanonicalMain(run.mission.sourceBaseSha, run.id)
        val repositoryId = registeredRepositoryId()
        val currentBranch = required(git.currentBranch(repo))
        val currentHead = head()
        val worktreeId = run.worktreeId ?: when (
            val result = runtime.worktreeService.bindExistingDeliveryWorktree(
                repositoryId = repositoryId,
                expectedBranch = currentBranch,
                expectedHead = currentHead,
                sessionId = run.id,
            )
        ) {
            is WorktreeService.Result.Ok -> result.value.worktreeId
            is WorktreeService.Result.Failure -> throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Canonical existing worktree binding failed: ${result.code}",
            )
        }
        val preparedRun = run.copy(
            repositoryId = repositoryId,
            worktreeId = worktreeId,
            updatedAt = deliveryNow(),
        )
        store.saveRun(preparedRun)
        // A handoff is prepared when the operation policy selects a checkout. With no policy, it
        // is prepared only if a checkout handoff receipt was saved earlier.
        if (config.operationPolicy?.selectedCheckout != null || (
                config.operationPolicy == null && store.artifactExists("Artifacts/Authority/checkout-handoff.json")
            )
        ) prepareHandoff(preparedRun)
        // The current HEAD is the expected head, and the excluded paths are handed to GitService
        // as a set.
        required(
            git.startDeliveryBranch(
                request(preparedRun, currentHead),
                run.mission.sourceBaseSha,
                config.excludedPaths.toSet(),
            ),
        )
        // After the branch starts, HEAD must be exactly the frozen base and the branch the mission
        // branch.
        require(
            head() == run.mission.sourceBaseSha &&
                required(git.currentBranch(repo)) == run.mission.branch,
        ) { "Prepared worktree differs from the exact frozen mission base" }
        runtime.worktreeRepository.recordIdentity(
            id = worktreeId,
            branch = run.mission.branch,
            baseSha = run.mission.sourceBaseSha,
            currentHead = run.mission.sourceBaseSha,
        )
        return DeliveryRepositoryBinding(
            repositoryId, worktreeId, acquireClaims(preparedRun, worktreeId),
        )
    }

    /**
     * Returns the single registry entry at the canonical path. When zero entries match, or more
     * than one, it tries to register the path, and a failed registration becomes BLOCKED_INTERNAL.
     */
    private fun registeredRepositoryId(): String = runtime.repositoryRegistryService.list().singleOrNull {
        it.canonicalPath == canonicalRepo.path
    }?.id ?: when (
        val result = runtime.repositoryRegistryService.register(
            RegisterRepositoryRequest(canonicalRepo.path, config.repositoryName, config.authorisedRemoteUrl),
        )
    ) {
        is RepositoryRegistryService.Result.Ok -> result.value.id
        is RepositoryRegistryService.Result.Failure -> throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "Canonical repository registration failed: ${result.code}",
        )
    }

    /**
     * Checks a predecessor that never changed source. Its feature ref must still point at the
     * base, every claim must be RELEASED, and each scope path must be absent if the base lacks it
     * or match the base blob and mode. It looks up the registry but never registers.
     */
    override fun verifyReadOnlyRecovery(run: DeliveryRun) {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        val repositoryId = runtime.repositoryRegistryService.list().singleOrNull {
            it.canonicalPath == canonicalRepo.path
        }?.id
        require(run.repositoryId == repositoryId && run.worktreeId != null &&
            checked("remote", "get-url", "origin") == config.authorisedRemoteUrl &&
            checked("rev-parse", "--verify", "refs/heads/${run.mission.branch}") ==
                run.mission.sourceBaseSha
        ) { "Read-only predecessor must retain its exact unmodified canonical feature ref" }
        require(run.claimIds.all { claimId ->
            runtime.scopeClaimService.find(claimId)?.let {
                it.agentRunId == run.id && it.worktreeId == run.worktreeId && it.status == ScopeClaimStatusDto.RELEASED
            } == true
        }) { "Predecessor source claims must be released without hiding their history" }
        for (relativePath in run.mission.contract.scopePaths) {
            val absolute = boundary.sourcePath(repo.toPath(), relativePath)
            // ls-tree -z prints "<mode> blob <sha>\t<path>" ending in NUL. Empty output means the
            // base does not contain the path.
            val base = observed("ls-tree", "-z", run.mission.sourceBaseSha, "--", relativePath)
            if (base.isEmpty()) {
                require(!Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) {
                    "Pre-implementation recovery cannot absorb generated or concurrent source"
                }
            } else require(
                base == "${if (Files.isExecutable(absolute)) "100755" else "100644"} blob " +
                    "${checked("hash-object", "--no-filters", "--", relativePath)}\t$relativePath\u0000",
            ) { "Predecessor source differs from its frozen canonical base" }
        }
    }

    /**
     * Refuses if any active claim on the worktree belongs to another run. For each scope path it
     * reuses this run's active claim on the same canonical path, or acquires an exclusive file
     * claim keyed by the mission id. The result follows scope path order.
     */
    private fun acquireClaims(run: DeliveryRun, worktreeId: String): List<String> {
        val active = runtime.scopeClaimService.listForWorktree(worktreeId)
            .filter { it.status == ScopeClaimStatusDto.ACTIVE }
        if (active.any { it.agentRunId != run.id }) throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Another canonical source claim owns this worktree",
        )
        return run.mission.contract.scopePaths.map { relativePath ->
            val canonicalPath = boundary.sourcePath(repo.toPath(), relativePath).toString()
            active.singleOrNull { it.canonicalPath == canonicalPath }?.id
                ?: when (
                    val result = runtime.scopeClaimService.acquire(
                        CreateScopeClaimRequest(
                            agentRunId = run.id,
                            missionId = run.id,
                            repositoryId = checkNotNull(run.repositoryId),
                            worktreeId = worktreeId,
                            claimType = ClaimTypeDto.FILE,
                            claimMode = ClaimModeDto.EXCLUSIVE_WRITE,
                            canonicalPath = canonicalPath,
                            exactResourceIdempotencyKey = run.mission.id,
                        ),
                    )
                ) {
                    is ScopeClaimService.Result.Ok -> result.value.also {
                        // acquire may hand back a claim that is not ACTIVE, which is treated as a
                        // conflict.
                        require(it.status == ScopeClaimStatusDto.ACTIVE) { "Canonical source claim conflict" }
                    }.claimId
                    is ScopeClaimService.Result.Failure -> throw DeliveryGate(
                        DeliveryState.STATE_CONFLICT,
                        "Canonical scope claim denied: ${result.code}",
                    )
                }
        }
    }

    /**
     * Accepts a run refused in tested context only if the checkout, registration and feature ref
     * are unchanged. It needs one released claim per scope path, and the stored snapshot must
     * match its hash. Each scope file must be absent from the base and either present with its
     * tested bytes or explained by a recorded restoration.
     */
    override fun verifyTestedRecovery(run: DeliveryRun) {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        require(
            DeliveryWorkerRuntime.isTestedContextRefusal(run) &&
                run.mission.authority == config.authority &&
                run.repositoryId == registeredRepositoryId() &&
                run.worktreeId != null &&
                checked("remote", "get-url", "--all", "origin") == config.authorisedRemoteUrl &&
                checked("remote", "get-url", "--push", "--all", "origin") ==
                config.authorisedRemoteUrl &&
                controlledTopology() &&
                checked("rev-parse", "--verify", "refs/heads/${run.mission.branch}") ==
                run.mission.sourceBaseSha,
        ) { "Tested recovery must retain the sole canonical Colter worktree and unpublished original feature ref" }
        val worktree = checkNotNull(runtime.worktreeRepository.find(checkNotNull(run.worktreeId)))
        require(
            worktree.repositoryId == run.repositoryId &&
                worktree.canonicalPath == repo.path &&
                worktree.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED),
        )
        // An unknown claim id makes checkNotNull throw IllegalStateException.
        val claims = run.claimIds.map { checkNotNull(runtime.scopeClaimService.find(it)) }
        // Claims must be distinct, one per scope path, all RELEASED and owned by this run and
        // worktree, and must cover exactly the scope paths' canonical locations.
        require(
            claims.size == run.mission.contract.scopePaths.size &&
                claims.map { it.id }.distinct().size == claims.size &&
                claims.all {
                    it.agentRunId == run.id &&
                        it.worktreeId == run.worktreeId &&
                        it.status == ScopeClaimStatusDto.RELEASED
                } &&
                claims.map { it.canonicalPath }.toSet() ==
                run.mission.contract.scopePaths.map { boundary.sourcePath(repo.toPath(), it).toString() }.toSet(),
        ) { "Original tested source claims must remain completely released and auditable" }
        // The snapshot artifact name embeds the tested hash, and its recomputed hash must equal
        // that value.
        val snapshot = deliveryJson.decodeFromString<DeliverySourceSnapshot>(
            store.readArtifact("Runs/${run.id}/source-snapshot-${run.testedSnapshotHash}.json"),
        ).also { it.requireScope(run.mission.contract.scopePaths) }
        require(snapshot.hash() == run.testedSnapshotHash) { "Failed requirement." }
        for (relativePath in run.mission.contract.scopePaths) {
            // Only files the base lacks may be restored here, so any scope path tracked at the
            // base fails.
            require(observed("ls-tree", "-z", run.mission.sourceBaseSha, "--", relativePath).isEmpty()) {
                "Tested context restoration is limited to its originally absent owned files"
            }
            val path = boundary.sourcePath(repo.toPath(), relativePath)
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                // A present file must be a regular, non-executable file, recorded as mode 100644
                // in the snapshot, with bytes equal to the snapshot's.
                require(
                    Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                        !Files.isExecutable(path) &&
                        snapshot.files.getValue(relativePath).gitMode == "100644",
                ) { "Failed requirement." }
                snapshot.requireBytes(relativePath, Files.readAllBytes(path))
            } else {
                // An absent file is accepted only while a durable restoration of this
                // exact run is archived and recorded as started or completed.
                val preservedRuntimePredecessor =
                    store.artifactExists("Runs/${run.id}/tested-context-restoration-original.json") &&
                    store.readArtifact("Runs/${run.id}/tested-context-restoration-original.json") ==
                    deliveryJson.encodeToString(DeliveryRun.serializer(), run) &&
                    store.read().operations.any { operation ->
                        operation.runId == run.id &&
                            operation.step == DeliveryStep.TEST &&
                            operation.key ==
                            "tested-context-restore:${run.id}:${operation.requestHash}" &&
                            operation.requestHash.matches(Regex("[0-9a-f]{64}")) &&
                            operation.status in setOf(
                                "RESTORATION_STARTED",
                                "RESTORATION_COMPLETED",
                            )
                    }
                require(preservedRuntimePredecessor) {
                    "Absent tested source requires its exact durable restoration, not an unexplained concurrent deletion"
                }
            }
        }
    }

    /**
     * Runs the callback with freshly acquired claims and releases them in finally, even when the
     * callback throws. verifyReadOnlyRecovery then runs on the original run, so every scope path,
     * already absent from the base, must also be absent from the working tree.
     */
    override fun restoreTestedSource(run: DeliveryRun, restore: (DeliveryRun) -> Unit) {
        verifyTestedRecovery(run)
        config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
        require(
            head() == run.mission.sourceBaseSha &&
                required(git.currentBranch(repo)) == run.mission.branch,
        ) { "Only the original unpublished tested checkout may restore its owned source" }
        val claimed = run.copy(
            claimIds = acquireClaims(run, checkNotNull(run.worktreeId)),
        )
        try {
            restore(claimed)
        } finally {
            release(claimed)
        }
        verifyReadOnlyRecovery(run)
    }

    /**
     * HEAD must be the final SHA once committed, and the base before that. With a handoff receipt,
     * GitService verifies the handoff and the dirty-path scope check is skipped.
     */
    override fun assertStable(run: DeliveryRun) {
        store.controls()
        require(required(git.currentBranch(repo)) == run.mission.branch) { "Registered mission branch changed" }
        val currentHead = head()
        val expectedHead = run.sourceFinalSha ?: run.mission.sourceBaseSha
        require(currentHead == expectedHead) {
            "Source HEAD changed during mission"
        }
        if (handoff(run) != null) {
            required(git.verifyDeliveryHandoff(request(run, head())))
            require(run.claimIds.all { claimId ->
                runtime.scopeClaimService.find(claimId)
                    ?.let { it.agentRunId == run.id && it.status == ScopeClaimStatusDto.ACTIVE } == true
            }) { "Canonical source claim is not active" }
            return
        }
        // Outside handoff mode, every changed path must be in the mission scope or in the
        // configured excluded paths.
        val dirty = exactChangedPaths()
        require(dirty.all { it in run.mission.contract.scopePaths || it in config.excludedPaths }) {
            "Concurrent or out-of-scope source changes detected"
        }
        require(run.claimIds.all { claimId ->
            runtime.scopeClaimService.find(claimId)?.let {
                it.agentRunId == run.id && it.status == ScopeClaimStatusDto.ACTIVE
            } == true
        }) { "Canonical source claim is not active" }
    }

    /**
     * Requires an operation policy that owns the run, nothing published (no final SHA, no pull
     * request), HEAD at the base on the mission branch, and the controlled topology. Every
     * original claim must be released, and nothing may remain active on the worktree.
     */
    override fun verifyPreservedFailureRecovery(run: DeliveryRun) {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        require(config.operationPolicy != null && config.ownsExecution(run) &&
            run.repositoryId == runtime.repositoryRegistryService.list()
                .singleOrNull { it.canonicalPath == canonicalRepo.path }?.id &&
            run.worktreeId != null &&
            run.sourceFinalSha == null &&
            run.pullRequest == null &&
            required(git.currentBranch(repo)) == run.mission.branch &&
            head() == run.mission.sourceBaseSha &&
            controlledTopology() &&
            checked("remote", "get-url", "--all", "origin") == config.authorisedRemoteUrl &&
            checked("remote", "get-url", "--push", "--all", "origin") == config.authorisedRemoteUrl
        ) { "Recovery must preserve the original unpublished isolated worktree and source base" }
        val worktree = checkNotNull(runtime.worktreeRepository.find(checkNotNull(run.worktreeId)))
        require(
            worktree.repositoryId == run.repositoryId &&
                worktree.canonicalPath == repo.path &&
                worktree.branch == run.mission.branch &&
                worktree.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED) &&
                run.claimIds.size == run.mission.contract.scopePaths.size &&
                run.claimIds.distinct().size == run.claimIds.size &&
                run.claimIds.all { claimId ->
                    runtime.scopeClaimService.find(claimId)
                        ?.let { it.agentRunId == run.id && it.worktreeId == run.worktreeId && it.status == ScopeClaimStatusDto.RELEASED } == true
                } &&
                run.claimIds.map { checkNotNull(runtime.scopeClaimService.find(it)).canonicalPath }.toSet() ==
                run.mission.contract.scopePaths.map { boundary.sourcePath(repo.toPath(), it).toString() }.toSet() &&
                !runtime.scopeClaimService.listForWorktree(worktree.id).any {
                    it.status == ScopeClaimStatusDto.ACTIVE
                },
        ) { "Preserved source recovery requires normal release of every original claim" }
        // Unlike assertStable, excluded paths are not tolerated here, so every change must lie in
        // the mission scope.
        require(exactChangedPaths().all { it in run.mission.contract.scopePaths }) {
            "Preserved isolated source contains an unowned change"
        }
    }

    /**
     * This status has no pathspec, so the vault subtree counts too. Any NUL-separated entry whose
     * two-character status holds R or C is refused before dirtyPaths parses the output.
     */
    private fun exactChangedPaths(): Set<String> {
        val output = observed("--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all")
        require(output.split('\u0000').none { entry ->
            entry.take(2).any { it == 'R' || it == 'C' }
        }) { "Renamed working-tree paths require reconciliation" }
        return GitService.dirtyPaths(output)
    }

    /**
     * Commits only with passing tests and an approved review on the same snapshot. If HEAD already
     * moved past the base, an earlier commit for this mission is accepted instead of committing
     * again. Otherwise it re-claims, checks stability and compares a fresh capture before
     * committing.
     */
    override fun commit(run: DeliveryRun): String {
        require(
            run.changedPaths.isNotEmpty() && run.independentReviewApproved &&
                run.testReceipts.isNotEmpty() && run.testReceipts.all {
                it.exitCode == 0 && it.snapshotHash == run.testedSnapshotHash
            },
        ) { "Commit requires actual tests and independent review of the same source snapshot" }
        val snapshot = deliveryJson.decodeFromString<DeliverySourceSnapshot>(
            store.readArtifact(
                "Runs/${run.id}/source-snapshot-${checkNotNull(run.testedSnapshotHash)}.json",
            ),
        ).also { it.requireScope(run.mission.contract.scopePaths) }
        require(snapshot.hash() == run.testedSnapshotHash) { "Committed source has no valid tested snapshot" }
        decisions.requireGitAction(run, "COMMIT")
        // The run is re-read after approval. Only appliedDecisionIds may differ from the caller's
        // copy; any other change refuses the commit.
        val approvedRun = store.read().runs.single { it.id == run.id }
        require(approvedRun.copy(appliedDecisionIds = run.appliedDecisionIds) == run) {
            "Frozen run changed during exact commit approval"
        }
        val currentHead = head()
        // For example, with base B and HEAD C: C is kept only if its message carries this
        // mission's trailer, its changed files equal changedPaths, and its tree matches the
        // snapshot.
        if (currentHead != run.mission.sourceBaseSha) {
            val message = checked("log", "-1", "--format=%B")
            // The message lambda throws a DeliveryGate, so a foreign commit surfaces as
            // STATE_CONFLICT rather than IllegalArgumentException.
            require(message.lineSequence().any { it == "Delivery-Mission: ${run.mission.id}" }) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Different commit replaced an interrupted mission")
            }
            require(
                checked("diff-tree", "--no-commit-id", "--name-only", "-r", currentHead).lineSequence()
                    .filterTo(linkedSetOf()) { it.isNotBlank() } == run.changedPaths.toSet(),
            ) { "Recovered commit contains an unexpected source path" }
            requireCommitSnapshot(run, currentHead, snapshot)
            return currentHead
        }
        val claimed = approvedRun.copy(
            claimIds = acquireClaims(approvedRun, checkNotNull(approvedRun.worktreeId)),
        ).also(store::saveRun)
        assertStable(claimed)
        // Unless committing from the frozen index, the working scope is captured again and must
        // equal the tested snapshot.
        if (!run.commitFromFrozenIndex) {
            val afterApproval = DeliverySourceSnapshot.capture(
                repo.toPath(), run.mission.contract.scopePaths, boundary,
            )
            require(afterApproval == snapshot) {
                "Working mode or source changed after frozen tests"
            }
        }
        // The subject truncates the objective to 130 characters. The Delivery-Mission and
        // Delivery-Run trailer lines are what requireCommitSnapshot and the recovery branch match
        // line by line.
        val message = "${run.mission.itemId}: ${run.mission.objective.take(130)}\n\n" +
            "Delivery-Mission: ${run.mission.id}\n" +
            "Delivery-Run: ${run.id}\n\n" +
            "Co-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>"
        // Each changed path takes its blob id and mode from the tested snapshot, and a missing one
        // stops the commit with error.
        val identities = run.changedPaths.associateWith { relativePath ->
            val file = snapshot.files.getValue(relativePath)
            GitService.GitDeliveryFileIdentity(
                file.gitBlobId ?: error("A candidate requires actual tested source bytes"),
                file.gitMode ?: error("A candidate requires the tested Git file mode"),
            )
        }
        // A handoff without a frozen index uses the handoff commit. A frozen index always uses the
        // staged commit, and otherwise a plain commit of the changed paths is made.
        return if (handoff(run) != null && !run.commitFromFrozenIndex) {
            required(git.deliveryCommitHandoff(request(claimed, currentHead), identities, message))
        } else if (run.commitFromFrozenIndex) {
            required(git.deliveryCommitStaged(request(claimed, currentHead), identities, message))
        } else {
            required(git.deliveryCommit(request(claimed, currentHead), run.changedPaths, message))
        }.also { commit ->
            requireCommitSnapshot(run, commit, snapshot)
            // The new commit becomes the registration's current head, with the base unchanged.
            runtime.worktreeRepository.recordIdentity(
                checkNotNull(run.worktreeId),
                run.mission.branch,
                run.mission.sourceBaseSha,
                commit,
            )
        }
    }

    /**
     * The run has a handoff only when its receipt artifact exists. That presence switches
     * assertStable and commit into handoff mode and fills the default binding's handoff.
     */
    private fun handoff(run: DeliveryRun): GitService.GitDeliveryHandoff? {
        val path = handoffPath(run)
        return if (store.artifactExists(path)) deliveryJson.decodeFromString<GitService.GitDeliveryHandoff>(
            store.readArtifact(path),
        ) else null
    }

    private fun handoffPath(run: DeliveryRun) = "Runs/${run.id}/worktree-handoff.json"

    /**
     * Writes a handoff receipt once per run. The ownership receipt must name this repository,
     * worktree, ids and the current authority epoch, plus the operation and run when a checkout is
     * selected. Scope files must sit at their base state. Unrelated changed paths are catalogued
     * with mode, SHA-256 and size.
     */
    private fun prepareHandoff(run: DeliveryRun) {
        if (handoff(run) != null) return
        val operation = config.operationPolicy
        val selected = operation?.selectedCheckout
        val ownershipPath = selected?.let { "Runs/${run.id}/selected-checkout-ownership.json" }
            ?: "Artifacts/Authority/checkout-handoff.json"
        val ownership = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(ownershipPath))
        val authorityHash = checkNotNull(DeliveryRuntimeAuthority(config, store).epoch())
        require(
            ownership["repository"] == config.repositoryName &&
                ownership["worktree"] == repo.path &&
                ownership["repositoryId"] == run.repositoryId &&
                ownership["worktreeId"] == run.worktreeId &&
                ownership["authorityRequestHash"] == authorityHash &&
                (selected == null || (
                    ownership["operationId"] == config.operationPolicy?.id &&
                        ownership["runId"] == run.id &&
                        selected.worktreeId == run.worktreeId
                )),
        ) { "Frozen mission does not own the authorised existing checkout" }
        val branch = required(git.currentBranch(repo))
        val priorHead = head()
        // If the checkout is already on the mission branch without a receipt, the lambda throws a
        // STATE_CONFLICT gate.
        require(branch != run.mission.branch) {
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "An existing mission branch has no authentic handoff receipt",
            )
        }
        for (relativePath in run.mission.contract.scopePaths) {
            val source = boundary.sourcePath(repo.toPath(), relativePath).toFile()
            val base = observed("ls-tree", "-z", run.mission.sourceBaseSha, "--", relativePath)
            if (base.isEmpty()) {
                require(!Files.exists(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    "New mission source already exists outside its base"
                }
            } else {
                val expected = checked("hash-object", "--no-filters", "--", relativePath)
                val mode = if (source.canExecute()) "100755" else "100644"
                require(base == "$mode blob $expected\t$relativePath\u0000") {
                    "Mission source differs from its current canonical base before handoff"
                }
            }
        }
        val dirty = GitService.dirtyPaths(
            observed(
                "--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all",
                "--", ".", ":(top,exclude)vault/Products/Nettstay/Observe/**",
            ),
        )
        // Adds paths that differ between the current HEAD and the mission base to the working-tree
        // dirt. Duplicates collapse when associateWith builds the map.
        val contentPaths = dirty + observed(
            "diff", "--name-only", "--no-renames", "-z", priorHead, run.mission.sourceBaseSha,
        ).split('\u0000').filter { it.isNotEmpty() }
        // Any path under the vault product tree stops the handoff, even though the status above
        // excludes its Observe subtree.
        require(contentPaths.none { it.startsWith("vault/Products/Nettstay/") }) {
            "An opaque reference change cannot enter a source handoff"
        }
        // Paths outside the scope are recorded as MISSING, or as their mode, SHA-256 and length. A
        // non-regular file or one over 256 MiB is refused.
        val unrelated = contentPaths.filter { !run.mission.contract.scopePaths.contains(it) }.sorted()
            .associateWith { relativePath ->
                val file = boundary.preservedCheckoutPath(repo.toPath(), relativePath).toFile()
                if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    GitService.GitDeliveryProtectedFile("MISSING")
                } else {
                    require(file.isFile && file.length() <= 256L * 1024 * 1024) {
                        "Unrelated handoff source is not a bounded regular file"
                    }
                    GitService.GitDeliveryProtectedFile(
                        if (file.canExecute()) "100755" else "100644",
                        GitService.fileSha256(file),
                        file.length(),
                    )
                }
            }
        // The catalogue is capped at 4,096 entries and 1 GiB in total.
        require(unrelated.size <= 4_096 && unrelated.values.sumOf { it.sizeBytes } <= 1_024L * 1024 * 1024) {
            "Preserved handoff catalogue exceeds its bound"
        }
        // The index must be an absolute, regular, non-symlink file of at most 32,000,000 bytes
        // before its hash is recorded.
        val index = File(checked("rev-parse", "--path-format=absolute", "--git-path", "index"))
        require(index.isAbsolute && index.isFile && !Files.isSymbolicLink(index.toPath()) &&
            index.length() <= 32_000_000L
        )
        val handoff = GitService.GitDeliveryHandoff(
            originalBranch = branch,
            originalHead = priorHead,
            indexSha256 = GitService.fileSha256(index),
            authorisationHash = authorityHash,
            protectedFiles = unrelated,
        )
        store.saveArtifact(
            handoffPath(run),
            deliveryJson.encodeToString(GitService.GitDeliveryHandoff.serializer(), handoff),
        )
    }

    /**
     * The commit's first parent must be the base, and the repository must use SHA-1 objects,
     * matching the 40-character SHA check. Both trailers must be present, and the snapshot
     * compares its files with ls-tree output taken per path.
     */
    private fun requireCommitSnapshot(
        run: DeliveryRun,
        commit: String,
        snapshot: DeliverySourceSnapshot,
    ) {
        require(checked("rev-parse", "$commit^") == run.mission.sourceBaseSha) {
            "Delivery commit has a different base"
        }
        require(checked("rev-parse", "--show-object-format") == "sha1") { "Unsupported Git object format" }
        val message = checked("log", "-1", "--format=%B", commit)
        require(
            message.lineSequence().any { it == "Delivery-Mission: ${run.mission.id}" } &&
                message.lineSequence().any { it == "Delivery-Run: ${run.id}" },
        ) { "Commit does not bind this exact mission and run" }
        snapshot.requireCommittedTree { path ->
            observed("ls-tree", "-z", commit, "--", path)
        }
    }

    /**
     * workflowSnapshot checks the branch, HEAD and parent first, and then approval is required. A
     * remote already at the expected SHA returns without pushing.
     */
    override fun push(run: DeliveryRun) {
        workflowSnapshot(run)
        decisions.requireGitAction(run, "PUSH_FEATURE_BRANCH")
        val expected = checkNotNull(run.sourceFinalSha)
        val request = request(run, expected)
        val remote = required(git.remoteFeatureHead(request))
        if (remote == expected) return
        // A remote head that is not an ancestor of the expected commit is divergence. A failed
        // shell run has no exit code, so it counts as divergence too. A null remote head skips
        // this check and pushes.
        if (
            remote != null &&
            (
                runtime.shellBoundary.runGit(repo, "merge-base", "--is-ancestor", remote, expected)
                    .let { (it as? ShellExecutionBoundary.Result.Ok)?.value?.exitCode } != 0
                )
        ) {
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Remote feature branch diverged; force push is prohibited",
            )
        }
        required(git.push(request))
        // The push counts only when the remote head reads back as exactly the expected SHA.
        require(required(git.remoteFeatureHead(request)) == expected) {
            "Push outcome is not confirmed by exact remote HEAD"
        }
    }

    override fun workflowSnapshot(run: DeliveryRun): DeliveryWorkflowSnapshot {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        val source = checkNotNull(run.sourceFinalSha)
        // The snapshot is taken only from the committed mission HEAD on the mission branch, whose
        // parent is the pinned base.
        require(
            required(git.currentBranch(repo)) == run.mission.branch &&
                head() == source,
        ) { "Workflow policy requires the exact committed mission branch and HEAD" }
        require(checked("rev-parse", "$source^") == run.mission.sourceBaseSha) {
            "Workflow policy requires the pinned canonical parent"
        }
        return workflowSnapshot(source, run.mission.sourceBaseSha)
    }

    /**
     * Parses each "<mode> <type> <sha>\t<path>" entry and keeps only .yml and .yaml paths. For
     * example, "100644 blob abc\t.github/workflows/ci.yml" maps that path to "abc". Mode 120000, a
     * non-blob type, or a repeated path fails.
     */
    private fun workflowSnapshot(source: String, base: String): DeliveryWorkflowSnapshot {
        val files = linkedMapOf<String, String>()
        observed("ls-tree", "-r", "-z", source, "--", ".github/workflows").split('\u0000')
            .filter { it.isNotEmpty() }.forEach { entry ->
                val metadata = entry.split('\t', limit = 2)
                require(metadata.size == 2) { "Malformed committed workflow entry" }
                val path = metadata[1]
                if (path.endsWith(".yml") || path.endsWith(".yaml")) {
                    val parts = metadata[0].split(' ')
                    // Only regular blobs are admitted; symlinks, gitlinks and duplicate
                    // workflow paths are rejected.
                    require(
                        parts.size == 3 &&
                            parts[0] in setOf("100644", "100755") &&
                            parts[1] == "blob" &&
                            files.put(path, parts[2]) == null,
                    ) { "Workflow policy cannot admit symlinks or duplicate workflow entries" }
                }
            }
        return DeliveryWorkflowSnapshot(source, base, files)
    }

    /**
     * Releases the union of the run's recorded claims and any claims on its worktree that the run
     * owns. Unknown or non-ACTIVE claims are skipped, and a failed release becomes
     * BLOCKED_INTERNAL.
     */
    override fun release(run: DeliveryRun) {
        (
            run.claimIds +
                (run.worktreeId?.let { runtime.scopeClaimService.listForWorktree(it) }
                    ?.filter { it.agentRunId == run.id }?.map { it.id }.orEmpty())
            ).distinct().forEach { claimId ->
            runtime.scopeClaimService.find(claimId)?.takeIf {
                it.status == ScopeClaimStatusDto.ACTIVE && it.agentRunId == run.id
            }?.let {
                when (val result = runtime.scopeClaimService.release(claimId, run.id)) {
                    is ScopeClaimService.Result.Ok -> Unit
                    is ScopeClaimService.Result.Failure -> throw DeliveryGate(
                        DeliveryState.BLOCKED_INTERNAL,
                        "Failed to release canonical source claim: ${result.code}",
                    )
                }
            }
        }
    }

    /**
     * checkNotNull means only a run that prepare has saved with both ids can form a request.
     */
    private fun request(run: DeliveryRun, expectedHead: String) = GitService.GitDeliveryRequest(
        checkNotNull(run.repositoryId),
        checkNotNull(run.worktreeId),
        run.mission.id,
        config.authority.tenantId,
        config.authority.actorId,
        run.mission.branch,
        expectedHead,
    )

    /**
     * Only surrounding whitespace is trimmed. Multi-line output such as several remote URLs stays
     * multi-line, so it fails equality with a single expected value.
     */
    private fun checked(vararg arguments: String) = observed(*arguments).trim()

    /**
     * A non-zero exit throws from the require message lambda as a BLOCKED_EXTERNAL gate, and so
     * does a shell failure. Null stdout becomes an empty string.
     */
    private fun observed(vararg arguments: String): String =
        runtime.shellBoundary.runGit(repo, *arguments).let {
            when (it) {
                is ShellExecutionBoundary.Result.Ok -> {
                    require(it.value.exitCode == 0) {
                        throw DeliveryGate(
                            DeliveryState.BLOCKED_EXTERNAL,
                            "Git observation failed with exit ${it.value.exitCode}",
                        )
                    }
                    it.value.stdoutRedacted.orEmpty()
                }
                is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(
                    DeliveryState.BLOCKED_EXTERNAL, "Git boundary failed: ${it.code}",
                )
            }
        }

    /**
     * The STATE_CONFLICT code keeps its state, and every other GitService failure becomes
     * BLOCKED_INTERNAL.
     */
    private fun <T> required(result: GitService.Result<T>): T = when (result) {
        is GitService.Result.Ok -> result.value
        is GitService.Result.Failure -> throw DeliveryGate(
            if (result.code == "STATE_CONFLICT") DeliveryState.STATE_CONFLICT else DeliveryState.BLOCKED_INTERNAL,
            "Governed Git failed: ${result.code}: ${result.message}",
        )
    }
}
