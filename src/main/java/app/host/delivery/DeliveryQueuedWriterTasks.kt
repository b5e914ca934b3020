/*
 * Manages the single queued Desktop writer task attached to a plan's second turn, through
 * creation, admission, grant validation, executable instructions and the Desktop recipient's
 * acknowledgement. Each stage writes a signed JSON artifact under the plan's queued-task-1 folder.
 * Every read checks that signature again and re-checks the hashes that bind the task to the plan,
 * request, authorisation, acceptance and toolchain artifacts. Admission observes the git checkout,
 * and later stages refuse to go on unless the attachment input hashes match the ones recorded for
 * the task. The order is create, admit, then, after Mobile's release, preserveInstructions,
 * acknowledge and requireAcknowledged; create and admit run under a per-plan store claim.
 */
package app.host.delivery

import app.host.persistence.ScopeClaimRepository
import app.host.security.SecureCredentialStore
import app.host.session.GitService
import app.host.session.ShellExecutionBoundary
import app.host.session.WorktreeService
import app.shared.contracts.http.ScopeClaimStatusDto
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Creates, admits and hands over the single queued Desktop writer task that follows a plan's Mobile turn. */
internal class DeliveryQueuedWriterTasks(
    internal val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    private val worktrees: WorktreeService,
    private val claims: ScopeClaimRepository,
    private val shell: ShellExecutionBoundary,
    private val credentials: SecureCredentialStore,
    private val keyProvider: String,
    private val readProgress: (DeliveryWriterPlan) -> DeliveryWriterProgress,
    internal val currentCards: suspend () -> List<TrelloDeliveryCard>,
    internal val sessionAlive: (DeliveryWriterTurn) -> Boolean,
    internal val requireOperator: (String) -> Unit,
    internal val verifyTools: (DeliveryNodeWriterToolchain) -> Map<String, String> = { tools -> tools.verify(store) },
    private val verifyPreservedReferences: (DeliveryWriterPlan) -> Unit,
) {
    // Runs createQueuedTask under the per-plan claim, so a concurrent create or admit for the same
    // plan fails with STATE_CONFLICT instead of interleaving.
    suspend fun create(plan: DeliveryWriterPlan, requestRef: String): DeliveryWriterTaskAdmission = coordinated(plan) {
        createQueuedTask(plan, requestRef)
    }

    /** Admits the created task once its inputs, receiving session and Trello acceptance are unchanged. */
    suspend fun admit(plan: DeliveryWriterPlan, ref: String): DeliveryWriterTaskAdmission = coordinated(plan) {
        requireOperator(plan.operatorId)
        // admission() re-verifies the signature, the plan hash and the task-plan bytes, so a
        // missing or rebound record stops admission here.
        val previous = admission(plan) ?: error("A new immutable task plan must be created before admission")
        // The ref must name the task recorded at creation; another existing task's ref is
        // rejected.
        require(previous.taskPlanRef == ref) { "Admission cannot reuse an unrelated queued task" }
        val task = loadTask(plan, ref)
        require(sessionAlive(task.turn)) { "The exact Desktop receiving identity is unavailable" }
        val tools = tools(task.request)
        verifyTools(tools)
        // Only the "input:" entries are compared, so HEAD, the index hash and the dirty catalogue
        // may move, but the attachment input hashes must match the ones stored with the task.
        val observation = observeQueuedSource(plan, tools)
        require(unchangedTaskInputs(task.sourceObservation, observation)) { "Queued attachment inputs or locked manifests changed; preserved plan cannot absorb unowned source" }
        // single throws if the accepted card is missing from the configured board or appears
        // twice.
        val card = currentCards().single { it.id == task.acceptance.cardId && it.boardId == config.boardId }
        require(DeliverySerializedWriters.preservesAcceptance(task.originalCardDescription, card.description)) {
            "Admission cannot alter any original acceptance clause"
        }
        // Calling admit again is idempotent: an already admitted record is returned as it is.
        // Otherwise preserve stores a new phase record carrying the fresh observation, with its
        // signature cleared so that preserve signs it anew.
        if (previous.phase == "ADMITTED_WAITING_FOR_MOBILE_RELEASE") previous
        else preserve(
            plan,
            previous.copy(
                phase = "ADMITTED_WAITING_FOR_MOBILE_RELEASE",
                sourceObservation = observation,
                recordedAt = deliveryNow(),
                signature = null,
            ),
        )
    }

    // Returns null only when no admission artifact exists; a present but altered or mismatched
    // record throws instead.
    fun admission(plan: DeliveryWriterPlan): DeliveryWriterTaskAdmission? {
        val ref = admissionRef(plan)
        if (!store.artifactExists(ref)) return null
        val result = deliveryJson.decodeFromString<DeliveryWriterTaskAdmission>(store.readArtifact(ref))
        // The signature is checked over the record re-encoded with its signature cleared, which is
        // how every signed artifact here is verified.
        verify(deliveryJson.encodeToString(result.copy(signature = null)), result.signature)
        require(
            result.parentPlanHash == DeliverySerializedWriters.planHash(plan) &&
                result.phase in setOf("CREATED_PENDING_ADMISSION", "ADMITTED_WAITING_FOR_MOBILE_RELEASE") &&
                deliveryHash(store.readArtifact(result.taskPlanRef)) == result.taskPlanSha256,
        ) { "Queued task admission was rebound" }
        // Called for its checks alone; the loaded task is discarded.
        loadTask(plan, result.taskPlanRef)
        return result
    }

    fun turn(plan: DeliveryWriterPlan): DeliveryWriterTurn? {
        val record = admission(plan) ?: return null
        // A task that is still pending admission exposes no turn, so only an admitted task yields
        // one.
        if (record.phase == "CREATED_PENDING_ADMISSION") return null
        return loadTask(plan, record.taskPlanRef).turn
    }

    fun validateGrant(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant): DeliveryQueuedWriterTaskPlan {
        val record = admission(plan) ?: error("Changed Desktop scope has no governed queued-task admission")
        val task = loadTask(plan, record.taskPlanRef)
        val description = grant.cardDescriptions[task.acceptance.cardId]
        // Grant index 1 is the Desktop turn after Mobile's index 0. The grant's turn must equal
        // the task's turn, and the grant's description of the accepted card must keep every
        // original acceptance clause.
        require(
            record.phase == "ADMITTED_WAITING_FOR_MOBILE_RELEASE" &&
                grant.index == 1 &&
                grant.turn == task.turn &&
                description != null &&
                DeliverySerializedWriters.preservesAcceptance(task.originalCardDescription, description),
        ) { "Desktop grant cannot activate the old macOS task or an unadmitted replacement" }
        return task
    }

    fun toolchain(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant): DeliveryNodeWriterToolchain =
        tools(validateGrant(plan, grant).request).also { verifyTools(it) }

    /** Re-checks the admitted task's inputs against the current checkout before the Desktop grant is bound. */
    fun verifyBeforeBinding(plan: DeliveryWriterPlan) {
        // checkNotNull throws IllegalStateException when no admission exists, before the phase is
        // checked.
        val record = checkNotNull(admission(plan))
        val task = loadTask(plan, record.taskPlanRef)
        require(record.phase == "ADMITTED_WAITING_FOR_MOBILE_RELEASE")
        val tools = tools(task.request)
        verifyTools(tools)
        // The same input-only comparison as admission, taken from the checkout as Mobile left it.
        val observation = observeQueuedSource(plan, tools)
        require(unchangedTaskInputs(task.sourceObservation, observation)) {
            "Mobile ending baseline contains changed attachment inputs or unowned dirty paths"
        }
    }

    fun preserveInstructions(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant): String {
        val task = validateGrant(plan, grant)
        // Takes the first progress grant as Mobile's grant.
        val mobile = readProgress(plan).grants.first()
        // Mobile must be released under its index-0 release ref with a RELEASED claim, and Desktop
        // must start exactly at Mobile's ending commit.
        require(
            mobile.releasedAt != null && mobile.releaseRef == DeliverySerializedWriters.releaseRef(plan, 0) &&
                mobile.endingCommit == grant.startingCommit &&
                claims.find(mobile.claimId)?.status == ScopeClaimStatusDto.RELEASED,
        ) { "Executable Desktop instructions require accepted normal Mobile completion and its exact ending commit" }
        val taskPlan = checkNotNull(admission(plan))
        val ref = instructionsRef(plan)
        // Once written, the instructions are never rewritten. The stored copy is verified and
        // compared to this grant with only the controllers taken from the new grant, so the
        // controllers are the one field that may differ.
        if (store.artifactExists(ref)) {
            val held = deliveryJson.decodeFromString<DeliveryWriterTaskInstructions>(store.readArtifact(ref))
            verify(deliveryJson.encodeToString(held.copy(signature = null)), held.signature)
            require(held.taskPlanSha256 == taskPlan.taskPlanSha256 && held.grant.copy(controllers = grant.controllers) == grant) {
                "Executable instructions are immutable"
            }
            return ref
        }
        val planRef = task.request.parentPlanRef
        // For example, a turn with two checks yields four commands: the ack, check 0, check 1 and
        // the release, each given the parent plan ref.
        val commands = listOf(listOf("colter-builder", "writer-task-ack", planRef)) +
            grant.turn.checks.indices.map { listOf("colter-builder", "writer-check", planRef, "$it") } +
            listOf(listOf("colter-builder", "writer-release", planRef))
        val instructions = DeliveryWriterTaskInstructions(
            taskPlanRef = taskPlan.taskPlanRef,
            taskPlanSha256 = taskPlan.taskPlanSha256,
            grant = grant,
            mobileReleaseRef = checkNotNull(mobile.releaseRef),
            mobileEndingCommit = checkNotNull(mobile.endingCommit),
            acceptance = task.acceptance,
            commands = commands,
            recordedAt = deliveryNow(),
        )
        // The signature covers the record's JSON before it is attached; readers clear it and
        // re-encode to verify.
        store.saveArtifact(ref, deliveryJson.encodeToString(instructions.copy(signature = sign(deliveryJson.encodeToString(instructions)))))
        return ref
    }

    /** Records the Desktop recipient's signed acknowledgement of the executable instructions, once per plan. */
    fun acknowledge(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant): DeliveryWriterTaskAcknowledgement {
        // Validated again so that no acknowledgement is recorded for a grant that no longer
        // matches the admitted task.
        validateGrant(plan, grant)
        val instructionsRef = instructionsRef(plan)
        // Reads the artifact that preserveInstructions writes; acknowledge depends on that call
        // having run first.
        val instructions = deliveryJson.decodeFromString<DeliveryWriterTaskInstructions>(store.readArtifact(instructionsRef))
        verify(deliveryJson.encodeToString(instructions.copy(signature = null)), instructions.signature)
        require(instructions.grant.id == grant.id && instructions.grant.turn == grant.turn) { "Failed requirement." }
        val unsigned = DeliveryWriterTaskAcknowledgement(
            grantId = grant.id,
            sessionId = grant.turn.sessionId,
            instructionsSha256 = deliveryHash(store.readArtifact(instructionsRef)),
            signerPid = ProcessHandle.current().pid(),
            acknowledgedAt = deliveryNow(),
        )
        val record = unsigned.copy(signature = sign(deliveryJson.encodeToString(unsigned)))
        // The first acknowledgement wins. When one exists, it is returned after
        // requireAcknowledged checks it against this grant, and the record just built is
        // discarded.
        if (store.artifactExists(acknowledgementRef(plan))) return requireAcknowledged(plan, grant)
        store.saveArtifact(acknowledgementRef(plan), deliveryJson.encodeToString(record))
        return record
    }

    fun requireAcknowledged(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant): DeliveryWriterTaskAcknowledgement {
        require(store.artifactExists(acknowledgementRef(plan))) {
            "The exact Desktop recipient must acknowledge executable instructions before validation or release"
        }
        val record = deliveryJson.decodeFromString<DeliveryWriterTaskAcknowledgement>(store.readArtifact(acknowledgementRef(plan)))
        verify(deliveryJson.encodeToString(record.copy(signature = null)), record.signature)
        // Any change to the instructions file after acknowledgement breaks the hash match, and
        // this check then fails.
        require(
            record.grantId == grant.id &&
                record.sessionId == grant.turn.sessionId &&
                record.instructionsSha256 == deliveryHash(store.readArtifact(instructionsRef(plan))),
        ) { "A plan, metadata notice or Trello update is not Desktop's receiving acknowledgement" }
        return record
    }

    internal fun loadTask(plan: DeliveryWriterPlan, ref: String): DeliveryQueuedWriterTaskPlan {
        // plan.turns[1] is the planned second turn; a plan with fewer than two turns throws
        // IndexOutOfBoundsException.
        val task = deliveryJson.decodeFromString<DeliveryQueuedWriterTaskPlan>(store.readArtifact(ref))
        verify(deliveryJson.encodeToString(task.copy(signature = null)), task.signature)
        // The ref must be the canonical taskRef for the request id. Only branch, cardIds,
        // scopePaths and checks may differ from the planned turn, and every referenced artifact
        // must still hash to its recorded value.
        require(
            ref == taskRef(task.request.id) &&
                task.request.parentPlanHash == DeliverySerializedWriters.planHash(plan) &&
                task.originalTurnSha256 == turnHash(plan.turns[1]) &&
                DeliveryAttachmentTaskPolicy.isAttachment(task.turn) &&
                task.turn.copy(
                    branch = plan.turns[1].branch,
                    cardIds = plan.turns[1].cardIds,
                    scopePaths = plan.turns[1].scopePaths,
                    checks = plan.turns[1].checks,
                ) == plan.turns[1] &&
                deliveryHash(store.readArtifact(task.requestRef)) == task.requestSha256 &&
                deliveryJson.decodeFromString<DeliveryWriterPlan>(store.readArtifact(task.request.parentPlanRef)) == plan &&
                deliveryHash(store.readArtifact(task.request.authorisationRef)) == task.request.authorisationSha256 &&
                deliveryHash(store.readArtifact(task.request.acceptanceRef)) == task.request.acceptanceSha256,
        ) { "Immutable attachment plan cannot replace Mobile, Control Plane, recipient identity or original history" }
        return task
    }

    internal fun tools(request: DeliveryWriterTaskRequest): DeliveryNodeWriterToolchain {
        val raw = store.readArtifact(request.nodeToolchainRef)
        // The hash is checked before decoding, so the toolchain returned is exactly the bytes the
        // request recorded.
        require(deliveryHash(raw) == request.nodeToolchainSha256) { "Queued Node toolchain artifact changed" }
        return deliveryJson.decodeFromString(raw)
    }

    /** Records the checkout state and attachment input hashes the queued task depends on. */
    internal fun observeQueuedSource(plan: DeliveryWriterPlan, tools: DeliveryNodeWriterToolchain): Map<String, String> {
        val progress = readProgress(plan)
        // No grant at index 1 or above may exist yet, and single fails unless exactly one Mobile
        // grant at index 0 exists.
        require(progress.grants.all { it.index < 1 }) { "An already granted Desktop turn cannot be replaced" }
        val mobile = progress.grants.single { it.index == 0 }
        val worktree = checkNotNull(worktrees.find(plan.worktreeId))
        // The worktree path passes the store's ownership boundary before any git command runs in
        // it.
        val root = store.ownershipBoundary.requireOwned(java.nio.file.Path.of(worktree.canonicalPath))
        // The merge-base equality requires Mobile's starting commit to be an ancestor of HEAD. The
        // claim must be ACTIVE while Mobile is unreleased and RELEASED afterwards.
        require(
            worktree.repositoryId == plan.repositoryId &&
                worktree.sessionId == mobile.turn.sessionId &&
                worktree.branch == mobile.turn.branch &&
                git(root, "branch", "--show-current").trim() == mobile.turn.branch &&
                git(root, "merge-base", mobile.startingCommit, "HEAD").trim() == mobile.startingCommit &&
                claims.find(mobile.claimId)?.status == if (mobile.releasedAt == null) {
                    ScopeClaimStatusDto.ACTIVE
                } else {
                    ScopeClaimStatusDto.RELEASED
                },
        ) { "Selected checkout owner, branch and Mobile baseline must be independently known before queued admission" }
        // While Mobile is unreleased, its last controller must still own the checkout lease, with
        // matching sequence, pid, start time and nonce.
        if (mobile.releasedAt == null) {
            val controller = mobile.controllers.last()
            // The lambda returns the candidate unchanged, paired with the one waiter whose
            // sequence matches; single throws on zero or several.
            val waiter = store.coordinateCheckout { candidate ->
                candidate to candidate.waiters.single { it.sequence == controller.sequence }
            }
            val leaseVerified = waiter.phase == "OWNED" && waiter.ownerPid == controller.pid &&
                waiter.ownerStartedAt == controller.startedAt && waiter.nonce == controller.nonce &&
                ProcessHandle.of(controller.pid).orElse(null)?.let {
                    it.isAlive && it.info().startInstant().orElse(null)?.toString() == controller.startedAt
                } == true
            require(leaseVerified) { "Queued admission requires the independently verified live Mobile coordinator lease" }
        }
        // git resolves the absolute path of the index file, which for a linked worktree sits under
        // the repository's git directory rather than the checkout.
        val index = store.ownershipBoundary.requireOwned(
            java.nio.file.Path.of(git(root, "rev-parse", "--path-format=absolute", "--git-path", "index").trim()),
        )
        val indexSha = GitService.fileSha256(index.toFile())
        val head = git(root, "rev-parse", "HEAD").trim()
        verifyPreservedReferences(plan)
        val status = observeQueuedSourceStatus(root)
        val paths = GitService.dirtyPaths(status)
        // While Mobile is unreleased, every dirty path must be owned by Mobile's turn. Once Mobile
        // is released, any dirty path fails, and only a clean checkout passes.
        require(paths.all { mobile.releasedAt == null && mobile.turn.owns(it) }) {
            "Dirty paths outside the current Mobile grant are unowned; queued Desktop admission cannot absorb them"
        }
        // linkedMapOf keeps the keys in insertion order when the observation is serialized.
        val base = linkedMapOf(
            "worktree" to root.toString(), "head" to head, "branch" to mobile.turn.branch,
            "indexSha256" to indexSha, "dirtyCatalogueSha256" to deliveryHash(status), "dirtyPathCount" to "${paths.size}",
            "dirtyPathOwner" to if (paths.isEmpty()) "NONE" else mobile.turn.sessionId,
        )
        // Covers every attachment policy path plus the two web npm manifests.
        for (path in DeliveryAttachmentTaskPolicy.PATHS + listOf("apps/web/package.json", "apps/web/package-lock.json")) {
            val file = store.ownershipBoundary.sourcePath(root, path)
            // The file must be a regular file that is not a symlink and holds 1 to 8,000,000
            // bytes, so an empty file fails. HEAD and the index must hold the same blob, and
            // hashing the working bytes without filters must give that blob too.
            val identical = Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(file) in 1L..8_000_000L &&
                git(root, "rev-parse", "HEAD:$path").trim() == git(root, "rev-parse", ":$path").trim() &&
                git(root, "hash-object", "--no-filters", "--", path).trim() == git(root, "rev-parse", "HEAD:$path").trim()
            require(identical) { "Attachment input $path must have identical HEAD, index and working bytes" }
            // Keys take the form "input:<path>", the only entries unchangedTaskInputs compares.
            base["input:$path"] = GitService.fileSha256(file.toFile())
        }
        // The manifest hashes must equal the ones recorded in the approved toolchain.
        require(
            base["input:apps/web/package.json"].equals(tools.packageJsonSha256) &&
                base["input:apps/web/package-lock.json"].equals(tools.lockfileSha256),
        ) { "The approved npm manifests changed" }
        // getValue throws if "scripts", "test" or "build" is missing, and jsonObject throws if the
        // value is not an object.
        val packageJson = deliveryJson.parseToJsonElement(Files.readString(root.resolve("apps/web/package.json"))).jsonObject
        val scripts = packageJson.getValue("scripts").jsonObject
        require(scripts.getValue("test").jsonPrimitive.content == "vitest run" &&
            scripts.getValue("build").jsonPrimitive.content == "tsc --noEmit && vite build") {
            "Bound attachment commands require the repository's real Vitest and TypeScript/Vite build scripts"
        }
        // Index, HEAD and status are read a second time; any change during the observation fails
        // instead of returning a mixed snapshot.
        require(indexSha == GitService.fileSha256(index.toFile()) &&
            head == git(root, "rev-parse", "HEAD").trim() && status == observeQueuedSourceStatus(root)) {
            "Checkout changed during queued-task preservation observation"
        }
        return base
    }

    // Pager, optional locks, fsmonitor and the untracked cache are turned off so these reads write
    // no lock or cache state. Each command has a 180,000 ms timeout.
    private fun git(root: java.nio.file.Path, vararg args: String): String =
        when (val result = shell.run(
            root.toFile(),
            listOf("git", "--no-pager", "--no-optional-locks", "-c", "core.fsmonitor=false", "-c", "core.untrackedCache=false") + args,
            180_000,
        )) {
            is ShellExecutionBoundary.Result.Ok -> {
                // A nonzero exit throws with at most 200 characters of redacted stderr; null
                // stdout is returned as an empty string.
                require(result.value.exitCode == 0) {
                    "Queued task source observation failed: ${(result.value.stderrRedacted ?: "").take(200)}"
                }
                result.value.stdoutRedacted ?: ""
            }
            is ShellExecutionBoundary.Result.Failure -> error("Queued task source observation failed: ${result.code}")
        }

    // NUL-separated porcelain v1 lists every untracked file on its own and excludes the top-level
    // vault subtree. The raw output is both hashed and compared verbatim.
    private fun observeQueuedSourceStatus(root: java.nio.file.Path): String = git(
        root,
        "status",
        "--porcelain=v1",
        "-z",
        "--untracked-files=all",
        "--",
        ".",
        ":(top,exclude)vault/Products/Nettstay/Observe/**",
    )

    private suspend fun <T> coordinated(plan: DeliveryWriterPlan, action: suspend () -> T): T {
        // The claim key is the plan id plus ":queued-writer-task"; a null claim means another
        // operation holds it.
        val slot = store.claimItem("${plan.id}:queued-writer-task")
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another immutable queued-task lifecycle operation is active")
        // use releases the slot whether the action returns or throws.
        return slot.use { action() }
    }

    internal fun preserve(
        plan: DeliveryWriterPlan,
        admission: DeliveryWriterTaskAdmission,
    ): DeliveryWriterTaskAdmission {
        val signed = admission.copy(signature = sign(deliveryJson.encodeToString(admission.copy(signature = null))))
        val folder = directory(plan)
        // Each phase is stored once, for example created_pending_admission.json for
        // CREATED_PENDING_ADMISSION.
        val phaseRef = "$folder/${admission.phase.lowercase()}.json"
        // When that phase file exists, it is verified and must match ref, hash, plan hash and
        // phase. The existing record, not the new one, is then copied to admission.json, so the
        // first observation and timestamp are kept.
        val stored = if (store.artifactExists(phaseRef)) {
            deliveryJson.decodeFromString<DeliveryWriterTaskAdmission>(store.readArtifact(phaseRef)).also { existing ->
                verify(deliveryJson.encodeToString(existing.copy(signature = null)), existing.signature)
                require(
                    existing.taskPlanRef == signed.taskPlanRef &&
                        existing.taskPlanSha256 == signed.taskPlanSha256 &&
                        existing.parentPlanHash == signed.parentPlanHash &&
                        existing.phase == signed.phase,
                ) { "Queued-task lifecycle history cannot be rewritten" }
            }
        } else store.saveArtifact(phaseRef, deliveryJson.encodeToString(signed)).let { signed }
        store.saveArtifact(admissionRef(plan), deliveryJson.encodeToString(stored))
        return stored
    }

    internal fun sign(payload: String): String = DeliveryNativeAttestation.sign(payload, keyProvider, credentials)
    private fun verify(payload: String, signature: String?) =
        DeliveryNativeAttestation.requireVerified(payload, signature, keyProvider, credentials)

    companion object {
        // Task plans are keyed by request id and stored outside the plan's folder.
        fun taskRef(id: String) = "Artifacts/Authority/writer-tasks/$id.json"
        fun directory(plan: DeliveryWriterPlan) = "${DeliverySerializedWriters.directory(plan)}/queued-task-1"
        fun admissionRef(plan: DeliveryWriterPlan) = "${directory(plan)}/admission.json"
        fun instructionsRef(plan: DeliveryWriterPlan) = "${directory(plan)}/desktop-executable-instructions.json"
        fun acknowledgementRef(plan: DeliveryWriterPlan) = "${directory(plan)}/desktop-received.json"
        fun turnHash(turn: DeliveryWriterTurn) = deliveryHash(deliveryJson.encodeToString(turn))
        // Entries missing from either side also make the maps unequal.
        private fun unchangedTaskInputs(before: Map<String, String>, after: Map<String, String>) =
            before.filterKeys { it.startsWith("input:") } == after.filterKeys { it.startsWith("input:") }
    }
}
