/*
 * Binds each delivery run to its own source checkout, so that Git, publication and
 * movable-reference work never runs against the canonical repository path directly. The checkout
 * is either a freshly created isolated worktree or, for operations that name a selected checkout,
 * an existing one that is admitted only after proof. prepare and prepareSelected bind the run's
 * repository and worktree ids, save the run, and then hand it to the per-run
 * GovernedDeliveryRepository that delegate builds. Commit, push, recovery and release calls all go
 * through delegate, which checks ownership again on every call. A selected checkout is identified
 * by a five-field snapshot map, which is saved as an artifact at admission and at release and then
 * compared at the next admission or replay.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.session.GitService
import app.host.session.RepositoryRegistryService
import app.host.session.ShellExecutionBoundary
import app.host.session.WorktreeService
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.RegisterRepositoryRequest
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.contracts.http.WorktreeStatusDto
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Adds exact per-operation source isolation around the canonical governed repository.
 * Every Git, publication and movable-reference operation remains inside the mission-scoped worktree.
 */
class IsolatedDeliveryRepository(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
) : DeliveryRepositoryPort {
    /**
     * Built on the configured canonical path; only head and checkoutSnapshot use it, and
     * everything that depends on a run goes through delegate instead.
     */
    private val canonical = GovernedDeliveryRepository(config, store, boundary)

    override fun head(): String = canonical.head()
    override fun checkoutSnapshot(): Map<String, String> = canonical.checkoutSnapshot()

    /**
     * Creates the worktree under the operation id rather than a run id and records its projection;
     * sourceHead and cleanAtCreation are written as literal values, not read back from the new
     * worktree.
     */
    internal fun createBootstrapWorktree(branch: String, baseSha: String): Map<String, String> {
        val operation = checkNotNull(store.requireOperationPolicy(config))
        require(operation.selectedCheckout == null) {
            "A selected-checkout operation cannot create a replacement or additional worktree"
        }
        val binding = create(branch, baseSha, operation.id)
        val projection = mapOf(
            "repository" to config.repositoryName,
            "repositoryId" to binding.repositoryId,
            "worktreeId" to binding.worktreeId,
            "worktree" to operation.worktree(branch).toString(),
            "branch" to branch,
            "baseSha" to baseSha,
            "sourceHead" to baseSha,
            "cleanAtCreation" to "true",
            "operationId" to operation.id,
            "authorisationSha256" to operation.authorisationSha256,
            "observedAt" to deliveryNow(),
        )
        store.saveArtifact(
            "Artifacts/${operation.id}/bootstrap-worktree.json",
            deliveryJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), projection),
        )
        return projection
    }

    /**
     * The ids are saved on the run before delegating, so the governed prepare, and any later
     * delegate call, sees a run already bound to its worktree.
     */
    override fun prepare(run: DeliveryRun): DeliveryRepositoryBinding {
        store.controls()
        require(config.ownsExecution(run)) { "Only the current operation may prepare its isolated source" }
        // Selected-checkout operations must enter through prepareSelected, which takes the lease
        // that this path has no access to.
        require(config.operationPolicy?.selectedCheckout == null) {
            "A selected-checkout operation requires its actual exclusive lease and preserved admission"
        }
        val binding = create(run.mission.branch, run.mission.sourceBaseSha, run.id)
        val boundRun = run.copy(
            repositoryId = binding.repositoryId,
            worktreeId = binding.worktreeId,
        )
        store.saveRun(boundRun)
        return delegate(boundRun).prepare(boundRun)
    }

    /**
     * Admits an existing selected checkout for a brand-new run: it checks that the lease is held
     * before any store access, and the run must still be at DISCOVER with no completed steps and
     * no final source SHA.
     */
    internal fun prepareSelected(
        run: DeliveryRun,
        lease: DeliveryCheckoutLease,
    ): DeliveryRepositoryBinding {
        lease.requireHeld(config.repositoryName)
        store.controls()
        require(
            config.ownsExecution(run) && run.currentStep == DeliveryStep.DISCOVER &&
                run.completedSteps.isEmpty() && run.sourceFinalSha == null,
        ) { "Only the exact new Conductor mission may admit reusable source" }
        val operation = checkNotNull(store.requireOperationPolicy(config))
        val selected = checkNotNull(operation.selectedCheckout)
        val runtime = HostRuntime
        // verifyParent always throws, so any writer path that would need card acceptance fails
        // here instead of verifying it.
        val writers = DeliverySerializedWriters(
            config = config,
            store = store,
            verifyParent = {
                error("Source admission verifies preserved signed releases, not rewritten card acceptance")
            },
        )
        val plan = writers.loadPlan(selected.releasedWriterPlanRef)
        val released = writers.requireNormallyReleasedCheckout(plan)
        val worktree = checkNotNull(runtime.worktreeService.find(selected.worktreeId))
        // True only if the registry record matches the plan's repository, the selected path and
        // ACTIVE status, and every active claim on the repository is SHARED_READ or belongs to
        // this run on this worktree; an exclusive claim held by any other run makes it false.
        val reusable = worktree.repositoryId == plan.repositoryId &&
            worktree.canonicalPath == selected.worktree &&
            worktree.status == WorktreeStatusDto.ACTIVE &&
            runtime.scopeClaimRepository.activeForRepository(plan.repositoryId).all {
                it.claimMode == ClaimModeDto.SHARED_READ ||
                    (it.agentRunId == run.id && it.worktreeId == selected.worktreeId)
            }
        require(reusable) { "Another active source owner prevents reusable checkout admission" }
        // This artifact's existence decides between first binding and replay; it is written only
        // after binding succeeds and the snapshot is confirmed unchanged.
        val proof = "Runs/${run.id}/selected-checkout-ownership.json"
        if (!store.artifactExists(proof)) {
            val current = selectedSnapshot()
            // The latest other run of this execution on the same worktree, in stored order, is the
            // predecessor whose preserved state must carry over.
            val previous = store.read().runs.lastOrNull {
                it.id != run.id && config.ownsExecution(it) && it.worktreeId == selected.worktreeId
            }
            // With no predecessor, the checkout must match the normally released writer turn
            // exactly (session, branch, head) and be clean, meaning the raw status is empty.
            if (previous == null) {
                require(
                    worktree.sessionId == released.turn.sessionId &&
                        worktree.branch == released.turn.branch &&
                        worktree.currentHead == released.endingCommit &&
                        current["head"] == released.endingCommit &&
                        current["branch"] == released.turn.branch &&
                        current["dirtyStatus"] == "",
                ) { "First Conductor source admission requires the exact normally released clean selected checkout" }
            } else {
                // With a predecessor, that run must have committed, all of its claims must be
                // released, the worktree must still be held by it, and the current snapshot must
                // equal the one its release saved, so any carried-over dirty files and index must
                // match exactly.
                val predecessorPreserved = previous.sourceFinalSha != null &&
                    previous.claimIds.all {
                        runtime.scopeClaimRepository.find(it)?.status == ScopeClaimStatusDto.RELEASED
                    } &&
                    worktree.sessionId == previous.id &&
                    current == deliveryJson.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    store.readArtifact("Runs/${previous.id}/selected-checkout-released.json"),
                )
                require(predecessorPreserved) {
                    "The next item requires the previous committed delivery and exact durably preserved source/index"
                }
            }
            // Null for a clean checkout; otherwise the pair of the raw-status hash and the index
            // hash that the binding must preserve.
            val dirty = current.getValue("dirtyStatus").takeIf(String::isNotEmpty)
                ?.let { deliveryHash(it) to current.getValue("indexSha256") }
            // Moves the worktree's session from its previous holder to this run, guarded by the
            // expected branch and head read just above.
            val bound = runtime.worktreeService.bindSelectedDeliveryWorktree(
                repositoryId = plan.repositoryId,
                worktreeId = selected.worktreeId,
                expectedBranch = worktree.branch,
                expectedHead = checkNotNull(worktree.currentHead),
                previousSessionId = worktree.sessionId,
                branch = worktree.branch,
                sessionId = run.id,
                lease = lease,
                boundary = boundary,
                verifyPreservedReferences = { writers.verifySelectedReferences(plan) },
                preservedDirtyIdentity = dirty,
            )
            // A refused binding becomes WAITING_FOR_RESOURCE rather than a conflict, and a
            // successful one must report the same worktree id.
            when (bound) {
                is WorktreeService.Result.Ok -> require(bound.value.worktreeId == selected.worktreeId)
                is WorktreeService.Result.Failure ->
                    throw DeliveryGate(
                        DeliveryState.WAITING_FOR_RESOURCE,
                        "Exact reusable checkout binding refused: ${bound.code}",
                    )
            }
            // The snapshot is taken again after binding to prove that the binding did not alter
            // files, the index or untracked entries.
            require(current == selectedSnapshot()) {
                "Reusable owner binding changed source, index or untracked state"
            }
            // The authority epoch is recorded under the key authorityRequestHash in the proof.
            val generation = checkNotNull(DeliveryRuntimeAuthority(config, store).epoch())
            // The snapshot fields are merged with identity fields; no keys collide, so the replay
            // check still finds all five snapshot fields.
            val durable = current + mapOf(
                "repository" to config.repositoryName,
                "repositoryId" to plan.repositoryId,
                "worktreeId" to selected.worktreeId,
                "worktree" to selected.worktree,
                "runId" to run.id,
                "operationId" to operation.id,
                "authorityRequestHash" to generation,
            )
            store.saveArtifact(
                proof,
                deliveryJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), durable),
            )
        } else {
            // On replay the binding already happened, so the proof must belong to this run,
            // operation and worktree, and the checkout must be unchanged since the proof was
            // written.
            val existing = deliveryJson.decodeFromString(
                MapSerializer(String.serializer(), String.serializer()),
                store.readArtifact(proof),
            )
            require(
                worktree.sessionId == run.id &&
                    existing["operationId"] == operation.id &&
                    existing["runId"] == run.id &&
                    existing["worktreeId"] == selected.worktreeId,
            ) { "Reusable preparation cannot replay another source owner" }
            requireSelectedReplaySnapshot(existing, selectedSnapshot())
        }
        // Both branches end like prepare: the bound run is saved first, then the governed prepare
        // runs.
        val boundRun = run.copy(repositoryId = plan.repositoryId, worktreeId = selected.worktreeId)
        store.saveRun(boundRun)
        return delegate(boundRun).prepare(boundRun)
    }

    /**
     * Builds the identity of the selected checkout from Git output and file hashes.
     */
    private fun selectedSnapshot(): Map<String, String> {
        val selected = checkNotNull(config.operationPolicy?.selectedCheckout)
        val root = boundary.requireOwned(Path.of(selected.worktree))
        // NUL-separated porcelain status with every untracked file listed, excluding one fixed
        // top-level subtree from the comparison.
        val status = selectedSnapshotGit(
            root,
            "status",
            "--porcelain=v1",
            "-z",
            "--untracked-files=all",
            "--",
            ".",
            ":(top,exclude)vault/Products/Nettstay/Observe/**",
        )
        val paths = GitService.dirtyPaths(status)
        // Caps the work at 4096 dirty paths, so a larger change set fails preservation instead of
        // being hashed.
        require(paths.size <= 4096) { "Reusable source preservation exceeds its bounded path catalogue" }
        // Paths are sorted so the encoded map, and therefore its hash, is stable; a deleted path
        // maps to MISSING, and a present one to mode, size and SHA-256, for example
        // 100644:12:<sha>.
        val files = paths.sorted().associate { path ->
            val preserved = boundary.preservedCheckoutPath(root, path)
            path to if (!Files.exists(preserved, LinkOption.NOFOLLOW_LINKS)) "MISSING" else {
                // Symlinks and directories are rejected, since the check does not follow links,
                // and each file must be at most 256 MiB.
                require(
                    Files.isRegularFile(preserved, LinkOption.NOFOLLOW_LINKS) &&
                        Files.size(preserved) <= 256L * 1024 * 1024,
                )
                "${if (Files.isExecutable(preserved)) "100755" else "100644"}:${Files.size(preserved)}:${GitService.fileSha256(preserved.toFile())}"
            }
        }
        // The index location comes from Git itself and must lie inside the owned boundary, be a
        // regular file and be at most 32,000,000 bytes.
        val index = boundary.requireOwned(Path.of(selectedSnapshotGit(root, "rev-parse", "--path-format=absolute", "--git-path", "index")))
        require(
            Files.isRegularFile(index, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(index) <= 32_000_000L,
        )
        // These five keys are exactly the set that requireSelectedReplaySnapshot demands of the
        // current snapshot.
        return mapOf(
            "head" to selectedSnapshotGit(root, "rev-parse", "HEAD"),
            "branch" to selectedSnapshotGit(root, "branch", "--show-current"),
            "dirtyStatus" to status,
            "indexSha256" to GitService.fileSha256(index.toFile()),
            "preservedDirtyFilesHash" to deliveryHash(
                deliveryJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), files),
            ),
        )
    }

    /**
     * Requires the IMPLEMENT action, then finds or registers the canonical repository and creates
     * the worktree at the operation's path for the branch.
     */
    private fun create(
        branch: String,
        baseSha: String,
        sessionId: String,
    ): DeliveryRepositoryBinding {
        config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
        val operation = checkNotNull(store.requireOperationPolicy(config))
        val path = boundary.requireOwned(operation.worktree(branch))
        val runtime = HostRuntime

            val canonicalPath = boundary.requireOwned(Path.of(config.repositoryPath)).toString()
            val matchingRepositories = runtime.repositoryRegistryService.list()
                .filter { it.canonicalPath == canonicalPath }
            // Two registry entries with the same canonical path are refused; none triggers
            // registration, and a registration failure becomes STATE_CONFLICT.
            require(matchingRepositories.size <= 1) { "Ambiguous canonical Colter repository" }
            val repositoryId = matchingRepositories.singleOrNull()?.id
                ?: when (
                    val registered = runtime.repositoryRegistryService.register(
                        RegisterRepositoryRequest(
                            canonicalPath = canonicalPath,
                            displayName = config.repositoryName,
                            remoteUrl = config.authorisedRemoteUrl,
                        ),
                    )
                ) {
                    is RepositoryRegistryService.Result.Ok -> registered.value.id
                    is RepositoryRegistryService.Result.Failure ->
                        throw DeliveryGate(
                            DeliveryState.STATE_CONFLICT,
                            "Canonical repository registration failed: ${registered.code}",
                        )
                }
            // The worktree is created from baseSha under the given session id; a creation failure
            // also becomes STATE_CONFLICT.
            return when (
                val worktree = runtime.worktreeService.createIsolatedDeliveryWorktree(
                    repositoryId = repositoryId,
                    branch = branch,
                    baseSha = baseSha,
                    target = path,
                    sessionId = sessionId,
                )
            ) {
                is WorktreeService.Result.Ok -> DeliveryRepositoryBinding(
                    repositoryId = repositoryId,
                    worktreeId = worktree.value.worktreeId,
                    emptyList(),
                )
                is WorktreeService.Result.Failure ->
                    throw DeliveryGate(
                        DeliveryState.STATE_CONFLICT,
                        "Canonical isolated worktree creation failed: ${worktree.code}",
                    )
            }
    }

    /**
     * Builds a new governed repository on every call after checking again that the run's authority
     * and ownership match and that its mission worktree is the operation's path for its branch.
     */
    private fun delegate(run: DeliveryRun): GovernedDeliveryRepository {
        val operation = checkNotNull(store.requireOperationPolicy(config))
        require(
            run.mission.authority == config.authority &&
                config.ownsExecution(run) &&
                run.mission.worktree == operation.worktree(run.mission.branch).toString(),
        ) { "A mission cannot select another execution's worktree" }
        // The repository path is swapped to the mission worktree while the canonical path is
        // passed separately, so governed operations act inside the worktree.
        return GovernedDeliveryRepository(
            config = config.copy(repositoryPath = run.mission.worktree),
            store = store,
            boundary = boundary,
            canonicalRepositoryPath = config.repositoryPath,
        )
    }

    override fun commit(run: DeliveryRun): String = delegate(run).commit(run)
    override fun push(run: DeliveryRun) = delegate(run).push(run)
    /**
     * The released snapshot is saved only after the governed release succeeds and only if the run
     * committed; the next run's admission compares its own snapshot to it.
     */
    override fun release(run: DeliveryRun) {
        delegate(run).release(run)
        if (config.operationPolicy?.selectedCheckout != null && run.sourceFinalSha != null) {
            store.saveArtifact(
                "Runs/${run.id}/selected-checkout-released.json",
                deliveryJson.encodeToString(
                    MapSerializer(String.serializer(), String.serializer()),
                    selectedSnapshot(),
                ),
            )
        }
    }

    override fun assertStable(run: DeliveryRun) = delegate(run).assertStable(run)
    override fun workflowSnapshot(run: DeliveryRun): DeliveryWorkflowSnapshot =
        delegate(run).workflowSnapshot(run)

    override fun verifyReadOnlyRecovery(run: DeliveryRun) =
        delegate(run).verifyReadOnlyRecovery(run)

    override fun verifyTestedRecovery(run: DeliveryRun) =
        delegate(run).verifyTestedRecovery(run)

    override fun verifyPreservedFailureRecovery(run: DeliveryRun) =
        delegate(run).verifyPreservedFailureRecovery(run)

    override fun restoreTestedSource(run: DeliveryRun, restore: (DeliveryRun) -> Unit) =
        delegate(run).restoreTestedSource(run, restore)

    /**
     * Runs Git with --no-optional-locks so that identity reads such as status do not take optional
     * locks on the checkout.
     */
    private fun selectedSnapshotGit(directory: Path, vararg arguments: String): String {
        val result = HostRuntime.shellBoundary.runGit(directory.toFile(), "--no-optional-locks", *arguments)
        return when (result) {
            is ShellExecutionBoundary.Result.Ok -> {
                // A nonzero exit fails the requirement, while a shell-level failure becomes a
                // STATE_CONFLICT gate.
                require(result.value.exitCode == 0) { "Reusable source identity read failed" }
                // Null output becomes empty, and only trailing CR and LF are trimmed, so NUL
                // separators in status output stay in the value.
                result.value.stdoutRedacted.orEmpty().trimEnd('\r', '\n')
            }
            is ShellExecutionBoundary.Result.Failure ->
                throw DeliveryGate(
                    DeliveryState.STATE_CONFLICT,
                    "Reusable source identity read failed: ${result.code}",
                )
        }
    }
}

/** Requires the receipt to match the current snapshot on exactly the selected fields. */
internal fun requireSelectedReplaySnapshot(receipt: Map<String, String?>, current: Map<String, String?>) {
    val fields = setOf(
        "head",
        "branch",
        "dirtyStatus",
        "indexSha256",
        "preservedDirtyFilesHash",
    )
    // The current map must have exactly the five keys, while the receipt may carry extra identity
    // keys such as runId, which this check ignores.
    require(current.keys == fields && fields.all { receipt.containsKey(it) && receipt[it] == current[it] }) {
        "Reusable source, branch, raw index or preserved dirty files changed before preparation replay"
    }
}
