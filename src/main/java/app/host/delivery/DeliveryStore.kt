/*
 * Keeps the durable state of one delivery operational root on disk: the mission configuration, the
 * runtime run state, content-addressed evidence, artifacts and a checkout waiter queue. Mutations
 * of the configuration, run state, queue and evidence run inside locked, which takes a per-root
 * in-process ReentrantLock and then an exclusive lock on State/state.lock. Inside that lock the
 * code reads the current file through readUnlocked or readBounded, validates it, and replaces the
 * file with atomicWrite. Once runs exist, configuration changes may only add contracts, and each
 * run's contract stays frozen. The claim methods give non-blocking leases on separate lock files
 * for the runner, daemon, items and repositories.
 */
package app.host.delivery

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Every path it touches is resolved under root after that root passes boundary.requireOwned; the
 * boundary is injectable so callers can share one instance.
 */
class DeliveryStore(
    val root: Path,
    private val boundary: ColterPathBoundary = ColterPathBoundary()
) {
    private val ownedRoot = boundary.requireOwned(root)
    /**
     * Holds the DeliveryRuntimeState JSON that readUnlocked and update read and write.
     */
    private val statePath = ownedRoot.resolve("State/runtime.json")

    // One in-process lock per owned root, shared by every store instance on that root.
    private val mutex: ReentrantLock = locks.computeIfAbsent(ownedRoot) { ReentrantLock() }

    internal val ownershipBoundary: ColterPathBoundary
        get() = boundary

    init {
        // Creates the eight fixed top-level areas eagerly, so later reads and writes can assume
        // these parents exist.
        listOf("Mission", "State", "Evidence", "Logs", "Reconciliation", "Decisions", "Runs", "Artifacts").forEach {
            Files.createDirectories(boundary.requireOwned(ownedRoot.resolve(it)))
        }
    }

    /**
     * Reads without taking locked, so locked methods can call it while they hold the state lock.
     */
    fun loadConfiguration(): DeliveryConfiguration {
        val path = boundary.requireOwned(ownedRoot.resolve("Mission/config.json"))
        // NOFOLLOW_LINKS makes a symlink at this path count as missing, which raises a
        // BLOCKED_HUMAN gate instead of a parse error.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Governed Mission/config.json is required")
        }
        val configuration = deliveryJson.decodeFromString<DeliveryConfiguration>(readBounded(path))
        // The configured operational root must resolve to this store's own root, so a config
        // copied from another root is rejected.
        require(boundary.requireOwned(Path.of(configuration.operationalRoot)) == ownedRoot) {
            "Operational-root configuration mismatch"
        }
        boundary.requireOwned(Path.of(configuration.repositoryPath))
        // The intent must be ratified by the same operator who holds authority, and its provenance
        // must confirm ownership.
        require(configuration.intent.provenance.colterOwnershipConfirmed &&
            configuration.intent.ratifiedBy == configuration.authority.operatorId)
        requireOperationPolicy(configuration)
        return configuration
    }

    /**
     * Returns null when no operation policy is set; otherwise every referenced file must exist and
     * match its recorded hash.
     */
    internal fun requireOperationPolicy(config: DeliveryConfiguration): DeliveryOperationPolicy? {
        val policy = config.operationPolicy ?: return null
        val owned = boundary.requireOwned(Path.of(policy.worktreeRoot))
        // The worktree root must be exactly <root>/Worktrees, and the authorisation artifact's
        // deliveryHash must equal authorisationSha256, so editing the mandate file invalidates the
        // policy.
        require(owned == ownedRoot.resolve("Worktrees") &&
            policy.operatorId == config.authority.operatorId &&
            deliveryHash(readBounded(ownedArtifactPath(policy.authorisationRef))) ==
                policy.authorisationSha256) {
            "Isolated execution requires the exact current operator mandate and owned worktree root"
        }
        policy.selectedCheckout?.let { selection ->
            val selected = boundary.requireOwned(Path.of(selection.worktree))
            // A selected checkout must sit directly inside the worktree root with a name like
            // delivery-ab12cd34 (8 to 40 lowercase letters or digits); delivery-AB12CD34 or
            // delivery-abc fails.
            require(selected.parent == owned &&
                selected.fileName.toString().matches(Regex("delivery-[a-z0-9]{8,40}")) &&
                deliveryHash(readBounded(ownedArtifactPath(selection.releasedWriterPlanRef))) ==
                    selection.releasedWriterPlanSha256) {
                "Reusable source requires the exact existing owned delivery checkout and preserved writer plan"
            }
            // The writer plan is decoded only after its hash has matched, so the fields compared
            // below come from the preserved bytes.
            val plan = deliveryJson.decodeFromString<DeliveryWriterPlan>(
                readBounded(ownedArtifactPath(selection.releasedWriterPlanRef))
            )
            require(plan.worktreeId == selection.worktreeId &&
                plan.operatorId == config.authority.operatorId) {
                "A reusable operation cannot name another selected writer registration or operator"
            }
        }
        return policy
    }

    /**
     * Idempotent: repeating the same policy returns the stored config unchanged, while a different
     * policy over an existing one is refused.
     */
    internal fun startOperation(policy: DeliveryOperationPolicy): DeliveryConfiguration = locked {
        val prior = loadConfiguration()
        // Kill switch, stop and pause all block new operations before anything is written.
        requireControls(readUnlocked())
        val next = prior.copy(operationPolicy = policy)
        // Validates the merged config, since the policy checks compare against the current
        // operator.
        requireOperationPolicy(next)
        if (prior.operationPolicy != null) {
            require(prior.operationPolicy == policy) {
                "An operation cannot silently replace another operation authority"
            }
            return@locked prior
        }
        // A run that is IN_PROGRESS or FAILED_RETRYABLE at a step ordered before CI still holds
        // source execution, so switching authority now is refused.
        require(readUnlocked().runs.none {
            (it.state == DeliveryState.IN_PROGRESS ||
                it.state == DeliveryState.FAILED_RETRYABLE) &&
                it.currentStep.ordinal < DeliveryStep.CI.ordinal
        }) {
            "An active source mission must release its own execution before a new operation"
        }
        val archive = ownedRoot.resolve(
            "Artifacts/Authority/" + policy.id + "-predecessor-config.json"
        )
        // The predecessor archive is named by policy id and written only once; an existing archive
        // stops the operation.
        require(!Files.exists(archive, LinkOption.NOFOLLOW_LINKS)) {
            "Prior operation configuration archive already exists"
        }
        // The old config is archived before the new one replaces it, so the prior authority stays
        // on disk.
        atomicWrite(archive, readBounded(ownedRoot.resolve("Mission/config.json")))
        atomicWrite(
            ownedRoot.resolve("Mission/config.json"),
            deliveryJson.encodeToString(next)
        )
        next
    }

    /**
     * Moves from the current operation policy to a new one and records the predecessor config and
     * the request as artifacts that a replay must match.
     */
    internal fun continueOperation(request: DeliveryOperationContinuation): DeliveryConfiguration = locked {
        val prior = loadConfiguration()
        val predecessor = checkNotNull(prior.operationPolicy) {
            "An existing isolated operation is required"
        }
        val policy = request.operation
        // requireControls returns the state, which is reused for the active-run check below.
        val state = requireControls(readUnlocked())
        require(policy.operatorId == prior.authority.operatorId) {
            "Operation continuation cannot change the operator"
        }
        val next = prior.copy(operationPolicy = policy)
        requireOperationPolicy(next)
        val archive = "Artifacts/Authority/" + policy.id + "-predecessor-config.json"
        val receipt = "Artifacts/Authority/" + policy.id + "-operation-continuation.json"
        // Equal policies mean this continuation was already applied, so this branch only checks
        // that its recorded history is still consistent.
        if (predecessor == policy) {
            // The receipt must equal the re-encoded request byte for byte, so a replay with any
            // changed field fails.
            val preserved = artifactExists(archive) &&
                readBounded(ownedArtifactPath(receipt)) ==
                    deliveryJson.encodeToString(request)
            require(preserved) {
                "An operation continuation must retain its exact predecessor and request"
            }
            val archived = deliveryJson.decodeFromString<DeliveryConfiguration>(
                readBounded(ownedArtifactPath(archive))
            )
            // Swapping the new policy into the archived config must reproduce the current config
            // exactly, and the archived policy's hash must be the one the request named.
            require(archived.copy(operationPolicy = policy) == prior &&
                deliveryHash(
                    deliveryJson.encodeToString(checkNotNull(archived.operationPolicy))
                ) == request.predecessorPolicyHash) {
                "Operation continuation history changed"
            }
            return@locked prior
        }
        // A fresh continuation needs a new policy id and the hash of the policy in force right
        // now; a stale hash is refused.
        require(policy.id != predecessor.id &&
            request.predecessorPolicyHash == deliveryHash(deliveryJson.encodeToString(predecessor))
        ) {
            "Continuation must name a new operation and the exact current predecessor"
        }
        require(state.runs.none {
            (it.state == DeliveryState.IN_PROGRESS ||
                it.state == DeliveryState.FAILED_RETRYABLE) &&
                it.currentStep.ordinal < DeliveryStep.CI.ordinal
        }) {
            "An active source mission must complete before operation continuation"
        }

        // Writes the artifact once; an existing copy must match exactly.
        fun preserve(reference: String, content: String) {
            if (artifactExists(reference)) {
                // Reads through ownedArtifactPath, so the reference must lie in an allowed
                // artifact area.
                require(readBounded(ownedArtifactPath(reference)) == content) {
                    "An operation continuation cannot replace preserved evidence"
                }
            } else {
                atomicWrite(ownedArtifactPath(reference), content)
            }
        }

        // Archive and receipt are written before the config. If the process stops between these
        // writes, a retry still sees the old policy and preserve accepts the identical artifacts
        // already on disk.
        preserve(
            archive,
            readBounded(ownedRoot.resolve("Mission/config.json"))
        )
        preserve(
            receipt,
            deliveryJson.encodeToString(request)
        )
        atomicWrite(
            ownedRoot.resolve("Mission/config.json"),
            deliveryJson.encodeToString(next)
        )
        next
    }

    /**
     * Replaces the whole configuration. Before any run exists, any valid config is accepted.
     */
    fun saveConfiguration(config: DeliveryConfiguration) = locked {
        // Compares strings, so the stored operationalRoot must be spelled exactly as ownedRoot
        // prints.
        require(config.operationalRoot == ownedRoot.toString())
        boundary.requireOwned(Path.of(config.repositoryPath))
        require(config.intent.provenance.colterOwnershipConfirmed &&
            config.intent.ratifiedBy == config.authority.operatorId) {
            "Configuration requires current Colter operator-ratified intent"
        }
        val existing = readUnlocked().runs
        if (existing.isNotEmpty()) {
            val prior = loadConfiguration()
            // Resetting contracts to the prior ones and requiring equality means contracts are the
            // only field that may differ once execution has started.
            require(config.copy(contracts = prior.contracts) == prior) {
                "Execution authority, intent, provider and repository configuration cannot change after execution starts"
            }
            // singleOrNull gives null for zero or duplicate matches rather than a contract, so
            // removing or duplicating a run's contract breaks the equality.
            require(existing.all { run ->
                config.contracts.singleOrNull { it.itemId == run.mission.itemId } ==
                    run.mission.contract
            }) {
                "A frozen mission contract cannot be removed or changed, including completed missions"
            }
        }
        atomicWrite(ownedRoot.resolve("Mission/config.json"), deliveryJson.encodeToString(config))
    }

    /**
     * Adds one contract for an item that no current contract or historical run has used, with
     * optional read-only context hashes keyed by relative source path.
     */
    fun registerItemContract(
        contract: DeliveryItemContract,
        readOnlyContextHashes: Map<String, String> = emptyMap()
    ): DeliveryConfiguration = locked {
        val prior = loadConfiguration()
        // Requires PLAN permission for the configured tenant and actor before anything is checked
        // or written.
        prior.authority.requireAction("PLAN", prior.authority.tenantId, prior.authority.actorId)
        val state = requireControls(readUnlocked())
        require(prior.contracts.none { it.itemId == contract.itemId } &&
            state.runs.none { it.mission.itemId == contract.itemId }) {
            "Only a genuinely new item may be registered; existing and historical contracts remain frozen"
        }
        require(prior.intent.capabilities.any { it.id == contract.capabilityId }) {
            "A new item must retain an already ratified capability"
        }
        // A path cannot be both writable scope and read-only context for the same item.
        require(readOnlyContextHashes.keys.none { it in contract.scopePaths }) {
            "Read-only references cannot alias the new item's writable scope"
        }
        (contract.scopePaths + readOnlyContextHashes.keys).forEach { relative ->
            boundary.sourcePath(Path.of(prior.repositoryPath), relative)
            // Exclusion covers the path and its descendants: with excluded vendor, both vendor and
            // vendor/lib.kt are rejected but vendorx/a.kt is not.
            require(prior.excludedPaths.none {
                relative == it || relative.startsWith("$it/")
            }) { "A new item cannot enter excluded source" }
        }
        // Read-only hashes are stored under the new itemId, and an empty map adds no entry. toMap
        // copies the caller's map.
        val next = prior.copy(
            contracts = prior.contracts + contract,
            readOnlyContextHashes = prior.readOnlyContextHashes +
                if (readOnlyContextHashes.isEmpty()) emptyMap()
                else mapOf(contract.itemId to readOnlyContextHashes.toMap())
        )
        atomicWrite(
            ownedRoot.resolve("Mission/config.json"),
            deliveryJson.encodeToString(next)
        )
        next
    }

    fun read(): DeliveryRuntimeState = locked { readUnlocked() }

    /**
     * Read, transform and write all happen under one lock, so concurrent updates cannot lose each
     * other's changes.
     */
    fun update(transform: (DeliveryRuntimeState) -> DeliveryRuntimeState): DeliveryRuntimeState = locked {
        val current = readUnlocked()
        // The revision is always set from the stored value, so whatever revision transform returns
        // is overwritten; stored 4 becomes 5.
        val next = transform(current).copy(revision = current.revision + 1)
        // Rejects a transform that changes the schema version or leaves two runs with the same id.
        require(next.schemaVersion == 1 && next.runs.map { it.id }.distinct().size == next.runs.size)
        atomicWrite(statePath, deliveryJson.encodeToString(next))
        next
    }

    /**
     * Removes any run with the same id and appends the new one, so an updated run moves to the end
     * of the list.
     */
    fun saveRun(run: DeliveryRun): DeliveryRuntimeState = update { state ->
        state.copy(runs = (state.runs.filterNot { it.id == run.id } + run))
    }

    /**
     * Evidence is content-addressed, so recording identical evidence twice is a no-op that returns
     * the same path.
     */
    fun recordEvidence(evidence: DeliveryEvidence): String {
        require(evidence.provenance.colterOwnershipConfirmed)
        val canonical = deliveryJson.encodeToString(evidence)
        // The hash is computed before the lock is taken, since it depends only on the evidence.
        val path = ownedRoot.resolve("Evidence/" + deliveryHash(canonical) + ".json")
        locked {
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                // A different payload under an existing hash name is refused, never overwritten.
                require(readBounded(path) == canonical) { "Immutable evidence conflict" }
            } else {
                atomicWrite(path, canonical)
            }
        }
        return path.toString()
    }

    /**
     * Overwrites any existing artifact at that path; use preserve-style checks where history must
     * stay fixed.
     */
    fun saveArtifact(relative: String, content: String): Path = locked {
        ownedArtifactPath(relative).also { atomicWrite(it, content) }
    }

    fun readArtifact(relative: String): String = locked {
        readBounded(ownedArtifactPath(relative))
    }

    /**
     * The artifact is read inside update's lock, so the transform sees file and state from the
     * same critical section.
     */
    internal fun updateWithArtifact(
        relative: String,
        transform: (DeliveryRuntimeState, String) -> DeliveryRuntimeState
    ): DeliveryRuntimeState = update { state ->
        transform(state, readBounded(ownedArtifactPath(relative)))
    }

    private fun ownedArtifactPath(relative: String): Path {
        require(relative.startsWith("Artifacts/") || relative.startsWith("Reconciliation/") ||
            relative.startsWith("Runs/") || relative.startsWith("Decisions/")) {
            "Invalid operational artifact area"
        }
        return boundary.sourcePath(ownedRoot, relative)
    }

    /**
     * Unlike ownedArtifactPath, this has no area prefix check; it only resolves the path through
     * sourcePath.
     */
    fun artifactExists(relative: String): Boolean {
        val path = boundary.sourcePath(ownedRoot, relative)
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
    }

    /**
     * Takes the lock to read the state, then raises a BLOCKED_HUMAN gate if the kill switch, stop
     * or pause flag is set.
     */
    fun controls(): DeliveryRuntimeState = requireControls(read())

    private fun requireControls(state: DeliveryRuntimeState): DeliveryRuntimeState {
        // Checks run in this order, so with several flags set the kill-switch message wins.
        if (state.killSwitch) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Kill switch is active")
        if (state.stopped) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Runner is stopped")
        if (state.paused) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Runner is paused")
        return state
    }

    fun claimRunner(): AutoCloseable? =
        claim(ownedRoot.resolve("State/runner.lock"))

    fun claimDaemon(): AutoCloseable? =
        claim(ownedRoot.resolve("State/daemon.lock"))

    /**
     * Hashing the id gives the lock file a fixed name form whatever characters the item id
     * contains.
     */
    fun claimItem(itemId: String): AutoCloseable? =
        claim(ownedRoot.resolve("State/item-${deliveryHash(itemId)}.lock"))

    fun claimRepository(repository: String): AutoCloseable? =
        claim(ownedRoot.resolve("State/repository-${deliveryHash(repository)}.lock"))

    /**
     * Applies transform to the persisted checkout waiter queue under the state lock and returns
     * its result, with validation both before and after.
     */
    internal fun <T> coordinateCheckout(transform: (DeliveryCheckoutQueue) -> Pair<DeliveryCheckoutQueue, T>): T = locked {
        val path = ownedArtifactPath("Artifacts/Coordination/native-checkout-waiters.json")
        val prior = if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            deliveryJson.decodeFromString<DeliveryCheckoutQueue>(readBounded(path))
        } else DeliveryCheckoutQueue()
        require(prior.schemaVersion == 1 &&
            prior.waiters.map { it.sequence }.distinct().size == prior.waiters.size &&
            prior.waiters.all {
                // Sequences must lie in 1 until nextSequence: with nextSequence 5, only 1 to 4 are
                // valid. A CANCELLED waiter must record cancelledAt.
                it.sequence > 0L && it.sequence < prior.nextSequence &&
                    it.phase in setOf("WAITING", "OWNED", "RELEASED", "RECOVERED_RELEASE", "CANCELLED") &&
                    (it.phase != "CANCELLED" || it.cancelledAt != null)
            }) { "Invalid durable checkout queue" }
        val (next, result) = transform(prior)
        // nextSequence may never go backwards, so sequence numbers are not reissued.
        require(next.schemaVersion == 1 && next.nextSequence >= prior.nextSequence &&
            next.waiters.map { it.sequence }.distinct().size == next.waiters.size)
        atomicWrite(path, deliveryJson.encodeToString(next))
        result
    }

    // Non-blocking exclusive claim; returns null when another holder owns the lock file.
    private fun claim(path: Path): AutoCloseable? {
        val owned = boundary.requireOwned(path)
        val channel = FileChannel.open(owned, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val lock = try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already does; both count as not claimed.
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            // Closing the channel on failure stops each failed claim from leaking a file handle.
            channel.close()
            return null
        }
        // The flag makes close idempotent: only the first call releases the lock and closes the
        // channel.
        val closed = AtomicBoolean()
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                try {
                    lock.release()
                } finally {
                    channel.close()
                }
            }
        }
    }

    // Serialises access within the process and across processes via the state lock file.
    private fun <T> locked(block: () -> T): T {
        // Threads queue on the shared per-root mutex first, so only one thread of this process
        // waits on the file lock at a time.
        mutex.lock()
        try {
            val fileLock = boundary.requireOwned(ownedRoot.resolve("State/state.lock"))
            // channel.lock blocks until other processes release the file. A locked method called
            // from inside block would request an overlapping lock on the same file from this JVM,
            // which FileChannel.lock rejects.
            FileChannel.open(fileLock, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                return channel.lock().use { block() }
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Callers must already hold locked. A missing state file reads as a fresh default state.
     */
    private fun readUnlocked(): DeliveryRuntimeState {
        boundary.requireOwned(statePath)
        if (!Files.exists(statePath, LinkOption.NOFOLLOW_LINKS)) return DeliveryRuntimeState()
        return deliveryJson.decodeFromString<DeliveryRuntimeState>(readBounded(statePath)).also {
            require(it.schemaVersion == 1) { "Unsupported delivery state schema" }
        }
    }

    private fun readBounded(path: Path): String {
        // The file must be regular and not a symlink, and at most 32,000,000 bytes, before it is
        // read whole into memory.
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
            Files.size(path) <= MAX_STATE_BYTES) { "Invalid or oversized durable state" }
        return Files.readString(path)
    }

    private fun atomicWrite(path: Path, content: String) {
        val safe = boundary.requireOwned(path)
        // Limits the UTF-8 byte count rather than the character count, matching readBounded's
        // file-size limit.
        require(content.toByteArray().size <= MAX_STATE_BYTES)
        Files.createDirectories(boundary.requireOwned(safe.parent))
        // A random UUID gives each write its own pending file, such as
        // runtime.json.<uuid>.pending, so concurrent writes to one target cannot share a temp
        // file.
        val pending = boundary.requireOwned(safe.resolveSibling(
            safe.fileName.toString() + "." + UUID.randomUUID() + ".pending"
        ))
        try {
            FileChannel.open(
                pending,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            ).use { channel ->
                Files.setPosixFilePermissions(pending, PosixFilePermissions.fromString("rw-------"))
                val buffer = ByteBuffer.wrap(content.toByteArray())
                while (buffer.hasRemaining()) channel.write(buffer)
                // Forces the data to disk before the rename, so the target never holds unflushed
                // content.
                channel.force(true)
            }
            // ATOMIC_MOVE means readers see either the old file or the complete new one, never a
            // partial write.
            Files.move(
                pending,
                safe,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            // Forcing the directory makes the rename durable as well as the file contents.
            FileChannel.open(safe.parent, StandardOpenOption.READ).use { it.force(true) }
        } finally {
            // After a successful move the pending file is gone and this does nothing; on failure
            // it removes the partial temp file.
            Files.deleteIfExists(pending)
        }
    }

    companion object {
        private const val MAX_STATE_BYTES = 32_000_000L
        /**
         * Keyed by owned root and never emptied, so every store on the same root in this JVM
         * shares one mutex.
         */
        private val locks = ConcurrentHashMap<Path, ReentrantLock>()
    }
}
