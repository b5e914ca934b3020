/*
 * Freezes a bundled compiler and test platform of hash-named JARs into the delivery store, binds
 * each run to the platform of the running host JAR before any worker invocation, and re-checks
 * that binding, the compiled baseline sources and any read-only source excerpts each time they are
 * read back. It also builds the Kotlin compiler, JUnit and macOS sandbox-exec command lines for
 * confined execution, freezes compiled classes into a JAR, and checks a run's retained compile and
 * test artifacts attempt by attempt before handing the rebuilt invocations to
 * DeliveryIsolatedExecutor. State lives in DeliveryStore artifacts addressed by run id, source
 * base SHA and hashes. The platform manifest, per-run binding, read-only context and compiled JAR
 * are replay-checked: an existing artifact must equal the recomputed value.
 */
package app.host.delivery

import app.host.session.GitService
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.Comparator
import java.util.UUID
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes

/**
 * Apart from the lazily computed image key, instances hold no mutable state; everything else is
 * read from and written to store under its root, while config supplies the repository path,
 * operation policy, authority and configured read-only context hashes.
 */
internal class DeliveryTestSandbox(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
) {

    /**
     * Names this build's directory under Artifacts/TestPlatform/<base>/. If this class was loaded
     * from a regular file, which is usually a JAR, the key is the hash of that file's bytes. A
     * symlinked or directory code source falls to the literal controlled-test-classpath. The value
     * is computed once per instance, on first use.
     */
    private val imageKey: String by lazy {
        val source =
            Path.of(DeliveryTestSandbox::class.java.protectionDomain.codeSource.location.toURI())
        if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            val bytes = Files.readAllBytes(ColterPathBoundary().requireOwned(source))
            deliveryHash(bytes)
        } else {
            "controlled-test-classpath"
        }
    }

    /**
     * Store-relative manifest path for this run's base and this build. For example, base B and
     * image key K give Artifacts/TestPlatform/B/K/manifest.json, which is the only shape
     * readPlatform accepts.
     */
    fun platformRelative(run: DeliveryRun): String =
        "Artifacts/TestPlatform/${run.mission.sourceBaseSha}/$imageKey/manifest.json"

    /**
     * Copies the bundle's hash-named JARs into this build's platform directory and rewrites the
     * manifest so that every path is absolute and the JDK is the current one. It then saves the
     * manifest and returns through platform(run), so the saved copy must pass readPlatform's
     * checks. Running it again for the same base and build only re-verifies the existing files and
     * manifest.
     */
    fun freezeBundledPlatform(run: DeliveryRun, bundle: Path, runningJar: Path) {
        val owned = boundary.requireOwned(bundle)
        val manifest = boundary.requireOwned(owned.resolve(MANIFEST))
        // The bundled manifest must be a regular file that is not a link and is at most 2,000,000
        // bytes before it is read into memory.
        require(Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS) && Files.size(manifest) <= 2_000_000) {
            "The standalone distribution has no bounded trusted test platform"
        }

        val original = deliveryJson.decodeFromString<DeliveryTestPlatform>(Files.readString(manifest))
        // Only schema 2 is accepted here. readPlatform and requireBaselineSource reject every
        // other schema version in the same way, with BLOCKED_EXTERNAL rather than a plain
        // requirement failure.
        if (original.schemaVersion != 2) {
            throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "Compiled-source baseline provenance is required",
            )
        }
        require(original.artifacts.isNotEmpty())
        // Each key must have the form jars/<64 hex>-<name>.jar, where the name allows only
        // letters, digits, underscore, dot and dash. Every artifact therefore resolves directly
        // inside the bundle's jars directory, with no further directory levels.
        require(original.artifacts.keys.all { relative ->
            relative.matches(Regex("jars/[0-9a-f]{64}-[A-Za-z0-9_.-]+\\.jar"))
        }) {
            "Bundled test artifacts must be exact hash-named relative JARs"
        }
        // Binds the bundle to this process. The running JAR's hash must equal the hash the
        // manifest records for mainArtifact. If mainArtifact is not an artifact key, the lookup
        // gives null and the check fails.
        val runningHash = deliveryHash(Files.readAllBytes(boundary.requireOwned(runningJar)))
        require(runningHash == original.artifacts[original.mainArtifact]) {
            "The trusted platform does not bind the currently running host artifact"
        }

        // The destination is the directory that holds the platform manifest. Copied JARs therefore
        // land at <that directory>/jars/<hash>-<name>.jar, which keeps them under the platformRoot
        // that readPlatform later requires.
        val destination = boundary.requireOwned(
            store.root.resolve(platformRelative(run)).parent,
        )
        // Maps each relative artifact key to the absolute string path of its copy. Its keys are
        // exactly the manifest's artifact keys, so the getValue calls below fail for any classpath
        // entry, plugin or main artifact that the manifest does not list as an artifact.
        val translated = original.artifacts.mapValues { (relative, hash) ->
            val source = boundary.requireOwned(owned.resolve(relative))
            // The bundled source file must still hash to the manifest value before it is copied,
            // and this check is repeated on every run.
            require(
                Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) &&
                    deliveryHash(Files.readAllBytes(source)) == hash,
            ) {
                "The bundled compilation platform changed"
            }
            val target = boundary.requireOwned(destination.resolve(relative))
            Files.createDirectories(target.parent)
            // A target left by an earlier freeze of the same base and build is never overwritten;
            // it must be a regular file whose content still hashes to the expected value.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                require(
                    Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
                        deliveryHash(Files.readAllBytes(target)) == hash,
                )
            } else {
                // Copy into a pending file, verify and sync it, then move it into place atomically.
                val pending = boundary.requireOwned(
                    target.resolveSibling("${target.fileName}.${UUID.randomUUID()}.pending"),
                )
                // The random UUID in the pending name keeps two pending copies of the same target
                // apart.
                try {
                    Files.copy(source, pending, StandardCopyOption.REPLACE_EXISTING)
                    // The copy itself is hashed again, so a source that changed between the check
                    // above and the copy is caught before it can be moved into place.
                    require(deliveryHash(Files.readAllBytes(pending)) == hash)
                    // force(true) flushes both content and metadata of the pending file to storage
                    // before the move makes it visible under its final name.
                    FileChannel.open(pending, StandardOpenOption.WRITE).use { channel -> channel.force(true) }
                    // ATOMIC_MOVE means readers see either no target or the complete file. It
                    // throws if the file system cannot move atomically, and the finally block then
                    // removes the pending copy.
                    Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After a successful move the pending file no longer exists, so this call does
                    // nothing. After any failure it removes the partial or unverified copy.
                    Files.deleteIfExists(pending)
                }
            }
            // The mapping value is the absolute target path string, which replaces the relative
            // key throughout the rewritten manifest.
            target.toString()
        }
        // The JDK is stored as its real path. readPlatform compares real paths with the current
        // java.home, so every later reader must run on the same JDK installation.
        val javaHome = Path.of(System.getProperty("java.home")).toRealPath().toString()
        // Every path field is rewritten to an absolute target, and the artifacts are re-keyed by
        // the same absolute paths. This lets readPlatform locate and hash each file directly.
        val sandboxed = original.copy(
            javaHome = javaHome,
            runtimeClasspath = original.runtimeClasspath.map(translated::getValue),
            driverClasspath = original.driverClasspath.map(translated::getValue),
            compilerClasspath = original.compilerClasspath.map(translated::getValue),
            serializationPlugin = translated.getValue(original.serializationPlugin),
            mainArtifact = translated.getValue(original.mainArtifact),
            artifacts = original.artifacts.mapKeys { (relative, _) -> translated.getValue(relative) },
        )
        val relative = platformRelative(run)
        // On replay, the stored manifest must equal the recomputed one field for field, including
        // javaHome and classpath order. Saving afterwards writes the same content again.
        if (store.artifactExists(relative)) {
            require(deliveryJson.decodeFromString<DeliveryTestPlatform>(store.readArtifact(relative)) == sandboxed) {
                "Immutable platform identity changed on replay"
            }
        }
        store.saveArtifact(relative, deliveryJson.encodeToString(sandboxed))
        platform(run)
    }

    /**
     * Reads and fully re-validates the platform frozen for this run's base under this build's
     * image key.
     */
    fun platform(run: DeliveryRun): DeliveryTestPlatform =
        readPlatform(run, platformRelative(run))

    /**
     * Caps the number of candidate peer runs that recoverSharedInputPlatform may examine at 64.
     * More candidates fail the recovery instead of being truncated.
     */
    private val MAX_SHARED_PREPARATION_RUNS = 64

    /**
     * Records, once per run, which frozen platform manifest and which running JAR the run started
     * with. It must be called while the run is still at DISCOVER with no worker reservations,
     * worker run ids or changed paths. retainedInputPlatform and originalInputPlatform later read
     * this binding back instead of trusting the current process.
     */
    fun bindInputPlatform(run: DeliveryRun, runningJar: Path, platform: DeliveryTestPlatform) {
        require(run.currentStep == DeliveryStep.DISCOVER && run.workerReservations.isEmpty() && run.workerRunIds.isEmpty() && run.changedPaths.isEmpty()) {
            "Original platform binding must precede every source/model invocation"
        }
        val jar = boundary.requireOwned(runningJar)
        // The running artifact must be a regular, non-link file whose name ends in .jar; a classes
        // directory is refused here.
        require(Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) && jar.fileName.toString().endsWith(".jar")) { "Failed requirement." }
        val artifactHash = deliveryHash(Files.readAllBytes(jar))
        // The manifest path is derived from the hash of runningJar itself. The platform must
        // therefore have been frozen under that same hash for readPlatform to find it.
        val relative = "Artifacts/TestPlatform/${run.mission.sourceBaseSha}/$artifactHash/manifest.json"
        // Two checks apply. The given platform must name this JAR's hash as its main artifact, and
        // it must equal the manifest that readPlatform loads and validates from the derived path.
        require(platform.artifacts[platform.mainArtifact] == artifactHash && readPlatform(run, relative) == platform) { "Original platform binding must identify the currently running immutable image" }
        // Only string values are recorded. preGenerationOnly and runtimeGradleExecution are fixed
        // markers that originalInputPlatform requires to read back exactly as true and none.
        val binding = mapOf(
            "sourceBaseSha" to run.mission.sourceBaseSha,
            "runtimeArtifact" to jar.toString(),
            "runtimeArtifactHash" to artifactHash,
            "platformManifest" to relative,
            "preGenerationOnly" to "true",
            "runtimeGradleExecution" to "none",
        )
        val ref = "Artifacts/${run.id}/trusted-platform-freeze.json"
        // On replay the stored binding must equal the recomputed one, so a changed running JAR,
        // JAR path or base fails here.
        if (store.artifactExists(ref)) {
            require(deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(ref)) == binding) { "Original per-run platform binding cannot change on preparation replay" }
        } else {
            // A first write is refused once the run has a baseline-source record or a
            // shared-platform recovery record. In those cases the run can only continue through
            // the recovery path.
            require(!store.artifactExists("Runs/${run.id}/baseline-source.json") && !store.artifactExists("Artifacts/${run.id}/trusted-platform-recovery.json")) { "Historical missing platform binding cannot be backfilled as original evidence" }
            store.saveArtifact(ref, deliveryJson.encodeToString(binding))
        }
    }

    /**
     * Returns the platform this run was bound to. It uses the original binding if present,
     * otherwise a stored shared-preparation recovery record, and otherwise stops with
     * BLOCKED_INTERNAL.
     */
    fun retainedInputPlatform(run: DeliveryRun): DeliveryTestPlatform {
        val ref = "Artifacts/${run.id}/trusted-platform-freeze.json"
        if (!store.artifactExists(ref)) {
            val recovery = "Artifacts/${run.id}/trusted-platform-recovery.json"
            if (!store.artifactExists(recovery)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Original per-run trusted platform binding is absent; verified shared preparation recovery is required")
            return verifySharedInputPlatform(run, deliveryJson.decodeFromString<DeliverySharedPlatformRecovery>(store.readArtifact(recovery)))
        }
        return originalInputPlatform(run, ref)
    }

    /**
     * Validates a stored binding against the given run's base, rebuilds the manifest path from the
     * recorded hash, reloads the platform and checks the run's unscoped baseline sources against
     * it.
     */
    private fun originalInputPlatform(run: DeliveryRun, ref: String): DeliveryTestPlatform {
        val binding = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(ref))
        require(binding["sourceBaseSha"] == run.mission.sourceBaseSha && binding["preGenerationOnly"] == "true" && binding["runtimeGradleExecution"] == "none") { "Input checks require the original native pre-generation binding" }
        // A missing key raises IllegalStateException through error instead of a requirement
        // failure.
        val hash = binding["runtimeArtifactHash"] ?: error("Required value was null.")
        val relative = binding["platformManifest"] ?: error("Required value was null.")
        // The manifest path must be exactly the one rebuilt from the recorded hash. For hash H
        // that is Artifacts/TestPlatform/<base>/H/manifest.json. Because the hash must be 64 hex
        // characters, the controlled-test-classpath key that readPlatform accepts is refused here.
        require(Regex("[0-9a-f]{64}").matches(hash) && relative == "Artifacts/TestPlatform/${run.mission.sourceBaseSha}/$hash/manifest.json") { "Input checks cannot substitute a platform after the historical invocation" }
        val platform = readPlatform(run, relative)
        // The reloaded manifest must still name the recorded runtime hash as its main artifact.
        require(platform.artifacts[platform.mainArtifact] == hash) { "Retained input platform changed" }
        requireBaselineSource(run, platform)
        return platform
    }

    /**
     * Lets a run that has no original binding borrow the platform of exactly one earlier peer
     * whose preparation it shared. workerStartedAt maps a peer's worker reservation key to its
     * start time; a null result throws through checkNotNull. The recovery record is written only
     * after it verifies.
     */
    fun recoverSharedInputPlatform(run: DeliveryRun, generationStartedAt: Instant, workerStartedAt: (String) -> Instant?): DeliveryTestPlatform {
        val original = "Artifacts/${run.id}/trusted-platform-freeze.json"
        // A run that already has its own binding never uses peer recovery.
        if (store.artifactExists(original)) return retainedInputPlatform(run)
        // Only a run in the restored pre-execution context refusal state may recover without its
        // own binding.
        require(DeliveryWorkerRuntime.isRestoredContextRefusal(run)) { "Missing historical platform binding may recover only the exact restored pre-execution context refusal" }
        val recoveryRef = "Artifacts/${run.id}/trusted-platform-recovery.json"
        // On replay, the stored record must carry the same generation start, and the peer's
        // earliest worker start must still equal the recorded one before the full verification
        // runs.
        if (store.artifactExists(recoveryRef)) {
            val recovery = deliveryJson.decodeFromString<DeliverySharedPlatformRecovery>(store.readArtifact(recoveryRef))
            require(recovery.generationStartedAt == generationStartedAt.toString())
            val peer = store.controls().runs.single { it.id == recovery.peerRunId }
            // The peer's generation start is the earliest start among its worker reservations.
            // minOf throws if the peer has no reservations.
            val peerStart = peer.workerReservations.keys.minOf { checkNotNull(workerStartedAt(it)) }
            require(peerStart.toString() == recovery.peerGenerationStartedAt) { "Original shared preparation worker identity changed" }
            return verifySharedInputPlatform(run, recovery)
        }
        // No stored recovery yet: find the single earlier peer run whose preparation this run shared.
        val executor = DeliveryIsolatedExecutor(store, boundary)
        val currentHistory = executor.retainedHistory(run)
        val currentPreparation = DeliveryIsolatedExecutor.preparationOwner(currentHistory)
        // Candidates are other runs on the same repository, worktree, authority and base that
        // started strictly earlier than this run, reserved at least one worker, and have their own
        // original binding artifact.
        val candidates = store.controls().runs.filter { peer -> peer.id != run.id && peer.repositoryId == run.repositoryId && peer.worktreeId == run.worktreeId && peer.mission.authority == run.mission.authority && peer.mission.sourceBaseSha == run.mission.sourceBaseSha && Instant.parse(peer.startedAt) < Instant.parse(run.startedAt) && peer.workerReservations.isNotEmpty() && store.artifactExists("Artifacts/${peer.id}/trusted-platform-freeze.json") }
        require(candidates.size <= MAX_SHARED_PREPARATION_RUNS) { "Shared preparation recovery exceeded its bounded native run catalogue" }
        // Each candidate is probed against this run's preparation owner using the candidate's
        // earliest worker start. Only candidates whose probe returns a non-empty history are kept,
        // together with that start and history.
        val matches = candidates.mapNotNull { peer ->
            val peerStart = peer.workerReservations.keys.minOf { checkNotNull(workerStartedAt(it)) }
            DeliveryIsolatedExecutor.sharedPreparationProbe(peer, executor.retainedHistory(peer), currentPreparation, peerStart).takeIf { it.isNotEmpty() }?.let { Triple(peer, peerStart, it) }
        }
        // Exactly one match is required; zero or several matching peers both fail the recovery.
        require(matches.size == 1) { "Missing original binding requires one unambiguous earlier same-process preparation" }
        val (peer, peerStart, probe) = matches.single()
        val freezeRef = "Artifacts/${peer.id}/trusted-platform-freeze.json"
        val freeze = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(freezeRef))
        // The record hashes both missions, the peer's binding text and the peer's manifest, stores
        // both generation starts as strings, and keeps digests of the container invocation
        // artifacts from both histories.
        val recovery = DeliverySharedPlatformRecovery(run.id, deliveryHash(deliveryJson.encodeToString(run.mission)), peer.id, deliveryHash(deliveryJson.encodeToString(peer.mission)), deliveryHash(store.readArtifact(freezeRef)), deliveryHash(store.readArtifact(freeze["platformManifest"] ?: error("Required value was null."))), generationStartedAt.toString(), peerStart.toString(), invocationHashes(currentHistory), invocationHashes(probe), deliveryNow())
        // Verification runs before the save, so a record that fails is never stored and cannot be
        // picked up later by the replay branch above.
        val result = verifySharedInputPlatform(run, recovery)
        store.saveArtifact(recoveryRef, deliveryJson.encodeToString(recovery))
        return result
    }

    /**
     * Keeps only history entries named container-ownership-, container-execution-start- or
     * container-execution- followed by 32 hex digits and .json, and replaces each value with its
     * hash. For example, container-execution-start-<32 hex>.json is kept and any other name is
     * dropped.
     */
    private fun invocationHashes(artifacts: Map<String, String>): Map<String, String> {
        val pattern = Regex("""container-(?:ownership|execution-start|execution)-[0-9a-f]{32}\.json""")
        return artifacts.filterKeys { pattern.matches(it) }.mapValues { deliveryHash(it.value) }
    }

    /**
     * Re-checks a shared-preparation record against current state. The mission hashes, peer
     * identity, peer binding and manifest hashes, the retained runtime JAR and both container
     * histories must all match the record, and then both runs must pass requirePreGenerationOnly
     * on the shared platform.
     */
    private fun verifySharedInputPlatform(run: DeliveryRun, recovery: DeliverySharedPlatformRecovery): DeliveryTestPlatform {
        require(DeliveryWorkerRuntime.isRestoredContextRefusal(run) &&
            recovery.runId == run.id &&
            recovery.missionHash == deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), run.mission)) &&
            recovery.provenance == "VERIFIED_SHARED_PREPARATION_ORIGINAL_RUN_BINDING_MISSING") {
            "Shared preparation recovery does not bind the exact historical refusal"
        }
        // single throws if the recorded peer run is missing or listed more than once.
        val peer = store.controls().runs.single { it.id == recovery.peerRunId }
        require(peer.id != run.id && peer.repositoryId == run.repositoryId &&
            peer.worktreeId == run.worktreeId &&
            peer.mission.authority == run.mission.authority &&
            peer.mission.sourceBaseSha == run.mission.sourceBaseSha &&
            recovery.peerMissionHash ==
            deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), peer.mission)) &&
            Instant.parse(peer.startedAt) < Instant.parse(run.startedAt)) {
            "Shared preparation recovery cannot substitute another native mission"
        }
        val freezeRef = "Artifacts/${peer.id}/trusted-platform-freeze.json"
        val text = store.readArtifact(freezeRef)
        // The peer's binding text is compared byte for byte through its hash before it is parsed.
        require(deliveryHash(text) == recovery.originalFreezeHash) { "Original shared platform binding changed" }
        val freeze = deliveryJson.decodeFromString(MapSerializer(String.serializer(),
            String.serializer()), text)
        // The peer's manifest text must also still hash to the value recorded at recovery time.
        require(deliveryHash(store.readArtifact(checkNotNull(freeze["platformManifest"]))) ==
            recovery.platformManifestHash)
        // Passing the peer here validates the binding against the peer's own base and baseline
        // sources. The next line then checks this run's baseline sources, with this run's scope
        // excluded.
        val platform = originalInputPlatform(peer, freezeRef)
        requireBaselineSource(run, platform)
        // The runtime JAR path recorded in the peer binding must still exist and hash to the
        // recorded runtime hash.
        val runtimeArtifact = boundary.requireOwned(Path.of(checkNotNull(freeze["runtimeArtifact"])))
        require(Files.isRegularFile(runtimeArtifact, LinkOption.NOFOLLOW_LINKS) &&
            deliveryHash(Files.readAllBytes(runtimeArtifact)) == freeze["runtimeArtifactHash"]) {
            "Shared preparation must retain the actual original native image"
        }
        val historyExecutor = DeliveryIsolatedExecutor(store, boundary)
        val runHistory = historyExecutor.retainedHistory(run)
        val invocation = DeliveryIsolatedExecutor.preparationOwner(runHistory)
        // The probe is rebuilt from the recorded peer start rather than from live worker data, so
        // the record fixes which peer preparation is being compared.
        val generationStart = Instant.parse(recovery.peerGenerationStartedAt)
        val probe = DeliveryIsolatedExecutor.sharedPreparationProbe(peer,
            historyExecutor.retainedHistory(peer), invocation, generationStart)
        // Both histories must be non-empty, and the digests of their container invocation
        // artifacts must equal those captured when the record was made.
        require(runHistory.isNotEmpty() && probe.isNotEmpty() &&
            invocationHashes(runHistory) == recovery.invocationHashes &&
            invocationHashes(probe) == recovery.peerInvocationHashes) {
            "Original native preparation invocations changed"
        }
        DeliveryIsolatedExecutor.requirePreGenerationOnly(store.root, peer, platform,
            invocation.configuration, generationStart, probe)
        // The peer's generation must have started strictly before this run started.
        require(Instant.parse(recovery.peerGenerationStartedAt) < Instant.parse(run.startedAt)) {
            "Shared platform preparation must precede the later native run"
        }
        DeliveryIsolatedExecutor.requirePreGenerationOnly(store.root, run, platform,
            invocation.configuration, Instant.parse(recovery.generationStartedAt), runHistory)
        return platform
    }

    private fun readPlatform(run: DeliveryRun, relative: String): DeliveryTestPlatform {
        // The path must be Artifacts/TestPlatform/<this run's base>/<64 hex or
        // controlled-test-classpath>/manifest.json, so a manifest frozen for another base is
        // refused.
        require(Regex("Artifacts/TestPlatform/${run.mission.sourceBaseSha}/" +
            "(?:[0-9a-f]{64}|controlled-test-classpath)/manifest\\.json").matches(relative)) {
            "A retained platform must bind this mission's exact canonical source base and immutable image"
        }
        // An absent manifest means the platform was never frozen for this base and build, and it
        // is reported as BLOCKED_INTERNAL.
        if (!store.artifactExists(relative)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL,
            "Trusted pre-generation test artifacts have not been frozen")
        val platform =
            deliveryJson.decodeFromString<DeliveryTestPlatform>(store.readArtifact(relative))
        if (platform.schemaVersion != 2) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL,
                "Compiled-source baseline provenance is required")
        }
        require(platform.artifacts.isNotEmpty())
        // The platform root is the manifest's directory; every artifact file must lie beneath it.
        val platformRoot = store.root.resolve(relative).parent
        // Every classpath entry, the serialization plugin and the main artifact must be artifact
        // keys, so the loop below hash-checks everything the compiler and test runners will load.
        require((platform.runtimeClasspath + platform.driverClasspath + platform.compilerClasspath +
            listOf(platform.serializationPlugin, platform.mainArtifact))
            .all(platform.artifacts::containsKey))
        // Each artifact key is an absolute path as written by freezeBundledPlatform. It must be
        // owned, lie under the platform root, be a regular non-link file ending in .jar, and still
        // match its recorded hash.
        platform.artifacts.forEach { (raw, hash) ->
            val file = boundary.requireOwned(Path.of(raw))
            require(file.startsWith(platformRoot) && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
                raw.endsWith(".jar") && deliveryHash(Files.readAllBytes(file)) == hash) {
                "Frozen test platform changed"
            }
        }
        // Both sides are resolved to real paths, so a symlinked java.home that points at the same
        // JDK still matches.
        require(Path.of(platform.javaHome).toRealPath() ==
            Path.of(System.getProperty("java.home")).toRealPath()) { "Frozen test JDK changed" }
        return platform
    }

    /**
     * Chooses the source tree the baseline is checked against, then compares it with the
     * platform's recorded source hashes, leaving out this mission's scope paths. With an operation
     * policy the tree is the compiled candidate archive. Without one, it is that archive only when
     * a proven existing-checkout handoff exists, and otherwise the configured repository path.
     */
    fun requireBaselineSource(run: DeliveryRun, platform: DeliveryTestPlatform) {
        // With an operation policy, the policy must be valid and this configuration must own the
        // run before the platform's sourceOrigin, which must be non-null, is resolved.
        val source = if (config.operationPolicy != null) {
            store.requireOperationPolicy(config)
            require(config.ownsExecution(run)) {
                "Trusted compilation cannot migrate another operation's source"
            }
            compilationSource(run, requireNotNull(platform.sourceOrigin))
        } else {
            val handoffRef = "Runs/${run.id}/worktree-handoff.json"
            // Without a policy, a platform that records a source origin is used only when the run
            // also has a worktree handoff; otherwise the live repository path is checked.
            if (platform.sourceOrigin != null && store.artifactExists(handoffRef)) {
                // The immutable source is used only when the run's handoff and the
                // authorised existing-checkout handoff bind the same repository and worktree.
                val handoff = deliveryJson.decodeFromString<GitService.GitDeliveryHandoff>(
                    store.readArtifact(handoffRef))
                val ownership = deliveryJson.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    store.readArtifact("Artifacts/Authority/checkout-handoff.json"))
                // Proof requires both run ids to be set and equal to the authority handoff record,
                // the repository name and path to match the configuration, and the handoff
                // authorisation hash to equal both the record and the current runtime authority
                // epoch.
                val proven = run.repositoryId != null && run.worktreeId != null &&
                    ownership["repositoryId"] == run.repositoryId &&
                    ownership["worktreeId"] == run.worktreeId &&
                    ownership["repository"] == config.repositoryName &&
                    ownership["worktree"] == config.repositoryPath &&
                    ownership["authorityRequestHash"] == handoff.authorisationHash &&
                    DeliveryRuntimeAuthority(config, store).epoch() == handoff.authorisationHash
                require(proven) {
                    "Immutable compilation source requires the exact authorised existing-checkout handoff"
                }
                compilationSource(run, requireNotNull(platform.sourceOrigin))
            } else {
                // Fallback: the configured repository checkout itself, which must be owned.
                boundary.requireOwned(Path.of(config.repositoryPath))
            }
        }
        // Scope paths are the writable ones, so only files outside the mission scope must match
        // the compiled baseline.
        requireBaselineSource(source, run.mission.contract.scopePaths.toSet(), platform)
    }

    /**
     * Resolves a recorded source origin to the owned candidate archive directory and checks that
     * the archive's manifest still identifies this repository, base and tree.
     */
    private fun compilationSource(run: DeliveryRun, origin: DeliveryCompilationSourceOrigin): Path {
        // The base must equal the mission's base and be 40 hex digits, as must the tree; the
        // candidate manifest hash must be 64 hex digits.
        require(
            origin.sourceBaseSha == run.mission.sourceBaseSha && origin.sourceBaseSha.matches(Regex("[0-9a-f]{40}")) &&
                origin.candidateTree.matches(Regex("[0-9a-f]{40}")) && origin.candidateManifestHash.matches(Regex("[0-9a-f]{64}"))
        ) { "Compiled source origin does not bind the current frozen canonical base" }
        // The source root must be a directory named source inside attempt-<n> or
        // attempt-<n>-solo-founder-<8 hex>, under Artifacts/PublicationCandidate in the store.
        val source = boundary.requireOwned(Path.of(origin.sourceRoot)).also { path ->
            require(
                path.startsWith(store.root.resolve("Artifacts/PublicationCandidate")) && path.fileName.toString() == "source" &&
                    path.parent.fileName.toString().matches(Regex("attempt-[0-9]+(?:-solo-founder-[0-9a-f]{8})?"))
            ) { "Compiled source must be the existing immutable owned candidate archive, not another checkout" }
        }
        // The manifest sits beside the source directory and must be at most 2,000,000 bytes and
        // match the recorded hash before it is parsed.
        val manifest = boundary.requireOwned(source.parent.resolve("manifest.json"))
        require(
            Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS) && Files.size(manifest) <= 2_000_000L &&
                deliveryHash(Files.readAllBytes(manifest)) == origin.candidateManifestHash
        ) { "Compilation source manifest changed" }
        // A missing or non-primitive field gives null and fails the identity comparison instead of
        // throwing.
        val identity = deliveryJson.parseToJsonElement(Files.readString(manifest)).jsonObject
        require(
            identity["repository"]?.jsonPrimitive?.content == config.repositoryName &&
                identity["baseSha"]?.jsonPrimitive?.content == origin.sourceBaseSha &&
                identity["tree"]?.jsonPrimitive?.content == origin.candidateTree
        ) { "Compilation source identity changed" }
        return source
    }

    /**
     * Builds the read-only source files or excerpts a mission may show to workers, and freezes
     * them in Runs/<id>/read-only-context.json before the first step. Later calls must reproduce
     * exactly the frozen context. The returned files are what callers pass on.
     */
    fun freezeReadOnlyContext(
        run: DeliveryRun,
        platform: DeliveryTestPlatform,
        hashes: Map<String, String>,
        lineRanges: Map<String, List<Int>>,
    ): List<DeliverySourceChange> {
        // With no references, an empty result is allowed only if no context was ever frozen,
        // because an existing context cannot be dropped.
        if (hashes.isEmpty()) {
            if (store.artifactExists("Runs/${run.id}/read-only-context.json")) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Frozen read-only context cannot be removed")
            }
            return emptyList()
        }
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        // At most 8 references are allowed, and none may be one of the mission's writable scope
        // paths.
        require(
            hashes.size <= 8 && hashes.keys.none(run.mission.contract.scopePaths::contains)
        ) { "Read-only references cannot alias writable source or exceed the context bound" }
        // Every excerpt range must belong to a referenced file; files without a range are returned
        // whole.
        require(lineRanges.keys.all(hashes::containsKey)) { "An excerpt must bind an exact approved read-only source" }
        requireBaselineSource(run, platform)
        val origin = platform.sourceOrigin ?: throw DeliveryGate(
            DeliveryState.BLOCKED_EXTERNAL, "Read-only context requires authenticated compiled-source provenance"
        )
        val repository = compilationSource(run, origin)
        // Sorting by path makes the file order, and therefore the saved context, independent of
        // the caller's map order.
        val files = hashes.toSortedMap().map { (relative, expected) ->
            require(
                relative.endsWith(".kt") && expected.matches(Regex("[0-9a-f]{64}")) && platform.sourceHashes[relative] == expected &&
                    platform.sourceRoots.any { relative.startsWith("$it/") }
            ) { "Read-only reference is not the exact compiled source" }
            val path = boundary.sourcePath(repository, relative)
            require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 60_000L) {
                "Read-only context requires bounded regular source files"
            }
            // Reading at most 60,001 bytes means a file that grew after the size check is caught
            // by the length test on the next line, without reading it in full.
            val bytes = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(60_001) }
            require(bytes.size <= 60_000 && deliveryHash(bytes) == expected) { "Read-only reference bytes changed" }
            val complete = bytes.toString(Charsets.UTF_8)
            val range = lineRanges[relative]
            val content = if (range == null) complete else {
                // A file that ends in a newline yields a final empty element. "a\nb\n" splits into
                // three elements, so the upper bound may be 3 there.
                val lines = complete.split('\n')
                require(
                    range.size == 2 && range[0] >= 1 && range[0] <= range[1] &&
                        range[1] <= minOf(lines.size, 20_000)
                ) { "Read-only excerpt must be an existing bounded inclusive line range" }
                lines.subList(range[0] - 1, range[1]).joinToString("\n")
            }
            // The stored hash is of the returned content, so for an excerpt it differs from the
            // whole-file hash kept in sourceHashes.
            DeliverySourceChange(relative, deliveryHash(content), content)
        }
        // The combined UTF-8 size of all returned contents must not exceed 80,000 bytes, even
        // though each file may be up to 60,000.
        require(files.sumOf { it.content.toByteArray(Charsets.UTF_8).size } <= 80_000) { "Read-only context exceeded its byte bound" }
        val context = DeliveryReadOnlyContext(
            run.id,
            deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), run.mission)),
            origin,
            files = files,
            sourceHashes = hashes.toSortedMap(),
            lineRanges = lineRanges.toSortedMap(),
        )
        val ref = "Runs/${run.id}/read-only-context.json"
        // On replay the recomputed context, including the mission hash and origin, must equal the
        // stored one.
        if (store.artifactExists(ref)) {
            val frozen = deliveryJson.decodeFromString<DeliveryReadOnlyContext>(
                store.readArtifact(ref)
            ).let { current ->
                // Contexts frozen without source anchors are compared by their complete file image.
                if (current.sourceHashes.isEmpty() && current.lineRanges.isEmpty()) {
                    // A legacy context is given sourceHashes taken from each file's beforeHash.
                    // This matches the recomputed context only when every file was whole, because
                    // whole files carry their full hash.
                    current.copy(sourceHashes = current.files.associate { it.path to it.beforeHash })
                } else current
            }
            require(frozen == context) {
                "Frozen read-only context cannot be replaced by later configuration or source"
            }
        } else {
            // The first freeze is allowed only at DISCOVER, before any step has completed, any
            // worker is reserved or any path has changed.
            require(
                run.currentStep == DeliveryStep.DISCOVER && run.completedSteps.isEmpty() &&
                    run.workerReservations.isEmpty() && run.changedPaths.isEmpty()
            ) { "Read-only references must be frozen before the first model invocation" }
            store.saveArtifact(ref, deliveryJson.encodeToString(context))
        }
        return files
    }

    /**
     * Re-derives the read-only context of an existing run from the configured hashes for its
     * mission item. With no stored context, the configuration must also list none, and the result
     * is empty.
     */
    internal fun retainedReadOnlyContext(run: DeliveryRun, platform: DeliveryTestPlatform): List<DeliverySourceChange> {
        val expected = config.readOnlyContextHashes[run.mission.itemId].orEmpty()
        val reference = "Runs/${run.id}/read-only-context.json"
        if (!store.artifactExists(reference)) require(expected.isEmpty()) { "Historical read-only context cannot be backfilled" }
        else {
            val retained = deliveryJson.decodeFromString<DeliveryReadOnlyContext>(store.readArtifact(reference))
            // The stored context must match this run, its mission hash and the platform's source
            // origin, and its hashes must equal the configured ones unless it is a legacy context
            // with no anchors.
            require(retained.runId == run.id && retained.missionHash == deliveryHash(deliveryJson.encodeToString(run.mission)) &&
                retained.sourceOrigin == platform.sourceOrigin && (
                    retained.sourceHashes == expected.toSortedMap() ||
                        (retained.sourceHashes.isEmpty() && retained.lineRanges.isEmpty())
                )) { "Historical read-only context must retain the original mission, compiled source and full source identities" }
            // Because the artifact exists, this call compares instead of writing, and it returns
            // the excerpts rebuilt with the stored line ranges.
            return freezeReadOnlyContext(run, platform, expected, retained.lineRanges)
        }
        return emptyList()
    }

    /**
     * Checks that the repository's .kt and .java files outside the ignored paths are exactly the
     * compiled baseline: the same set of paths, with each file's bytes matching its hash. A
     * mismatch in the set or in any bytes is a STATE_CONFLICT.
     */
    fun requireBaselineSource(repository: Path, ignored: Set<String>, platform: DeliveryTestPlatform) {
        // The provenance must be schema 2 with 1 to 10,000 source hashes and 1 to 64 distinct
        // source roots; otherwise BLOCKED_EXTERNAL.
        if (platform.schemaVersion != 2 || platform.sourceHashes.isEmpty() || platform.sourceHashes.size > 10_000 || platform.sourceRoots.isEmpty() || platform.sourceRoots.size > 64 || platform.sourceRoots.distinct().size != platform.sourceRoots.size) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Trusted compilation baseline has no bounded source provenance")
        }
        boundary.requireOwned(repository)
        val expected = platform.sourceHashes.filterKeys { it !in ignored }
        // Every recorded hash must be 64 hex digits, and every path must lie under a recorded root
        // followed by a slash.
        require(platform.sourceHashes.all { (path, hash) ->
            Regex("[0-9a-f]{64}").matches(hash) && platform.sourceRoots.any { path.startsWith("$it/") }
        }) { "Compiled baseline source identity is invalid" }
        val current = linkedSetOf<String>()
        platform.sourceRoots.forEach { root ->
            require(root.startsWith("services/host/src/") || root.startsWith("shared/domain/src/") ||
                root.startsWith("shared/contracts/src/") || root.startsWith("shared/mail/src/")) { "Compiled source root is outside the admitted JVM modules" }
            val sourceRoot = boundary.sourcePath(repository, root)
            // A missing root is skipped. If any expected file lived there, the catalogue
            // comparison below fails.
            if (Files.exists(sourceRoot, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isDirectory(sourceRoot, LinkOption.NOFOLLOW_LINKS))
                Files.walk(sourceRoot).use { paths ->
                    // Catalogue every non-ignored source file by its repository-relative path
                    paths.forEach { entry ->
                        val name = entry.fileName.toString()
                        if ((name.endsWith(".kt") || name.endsWith(".java")) && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                            // Backslashes are turned into slashes so Windows paths compare against
                            // the recorded keys.
                            val path = repository.relativize(entry).toString().replace('\\', '/')
                            if (path !in ignored) current += path
                        }
                    }
                }
            }
        }
        // Set equality catches added, deleted and renamed files outside the scope, not only
        // changed ones.
        if (current != expected.keys) throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Unscoped compilation source catalogue differs from the immutable baseline; rebuild trusted artifacts before generation",
        )
        expected.forEach { (relative, hash) ->
            require(relative.split('/').all { it.isNotBlank() && it != "." && it != ".." && !it.startsWith(".") } &&
                (relative.endsWith(".kt") || relative.endsWith(".java"))
            ) { "Invalid compiled source path" }
            // After resolution the file must stay under the repository, be a regular non-link file
            // and be at most 2,000,000 bytes.
            val source = boundary.requireOwned(repository.resolve(relative))
            require(source.startsWith(repository))
            require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) && Files.size(source) <= 2_000_000L)
            val bytes = Files.readAllBytes(source)
            if (deliveryHash(bytes) != hash) throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Unscoped compilation source bytes differ from the immutable baseline: $relative",
            )
        }
    }

    /**
     * Deterministic scratch directory per run, repair attempt and command. With repairCount 2 it
     * is State/TestTmp/<run id>/2-<first 16 characters of the command hash>, where the command is
     * joined with the record separator.
     */
    fun temporaryDirectory(run: DeliveryRun, command: List<String>): Path {
        val candidate = store.root.resolve("State/TestTmp/${run.id}/${run.repairCount}-${deliveryHash(command.joinToString("\u001e")).take(16)}")
        return boundary.requireOwned(candidate)
    }

    /**
     * Default variant: prunes the baseline JARs. verifyExecutionHistory passes
     * DeliveryBaselinePruner::verify instead.
     */
    fun scopedPlatform(run: DeliveryRun, platform: DeliveryTestPlatform, snapshotHash: String): DeliveryTestPlatform =
        scopedPlatform(run, platform, snapshotHash, DeliveryBaselinePruner::prune)

    // Swaps the baseline main and test jars for copies pruned of the scoped sources.
    private fun scopedPlatform(run: DeliveryRun, platform: DeliveryTestPlatform, hash: String, prune: (Path, Path, Set<String>, ColterPathBoundary) -> Path): DeliveryTestPlatform {
        // Scope entries are reduced to their path below kotlin/. For example,
        // services/host/src/main/kotlin/app/host/X.kt becomes app/host/X.kt.
        val scope = run.mission.contract.scopePaths.map { it.substringAfter("/kotlin/") }.toSet()
        // Exactly one runtime classpath entry must end in -delivery-baseline-tests.jar; single
        // fails on none or several.
        val tests = platform.runtimeClasspath.single { Path.of(it).fileName.toString().endsWith("-delivery-baseline-tests.jar") }
        val selectedTests = run.mission.contract.scopePaths.filter { it.startsWith("services/host/src/test/kotlin/") }.map { it.substringAfter("/kotlin/") }.toSet()
        // Every class named by a frozen test command must map to a test source that is either in
        // scope, and so recompiled, or recorded in the baseline hashes, and so kept in the
        // baseline tests JAR.
        require(run.mission.contract.testCommands.flatMap { DeliveryMissionCompiler.frozenTestCommand(it).classes }.distinct().all { DeliveryBaselinePruner.testSource(Path.of(tests), it).let { source -> source in selectedTests || "services/host/src/test/kotlin/$source" in platform.sourceHashes } }) { "Every selected test must be scoped for recompilation or retained from the exact verified immutable baseline" }
        // The main and tests JARs are replaced by outputs written to Artifacts/<run
        // id>/baseline-<snapshot hash>-main.jar and baseline-<snapshot hash>-tests.jar.
        val replacements = listOf(platform.mainArtifact, tests).associateWith { original ->
            prune(Path.of(original), store.root.resolve("Artifacts/${run.id}/baseline-$hash-${if (original == platform.mainArtifact) "main" else "tests"}.jar"), scope, boundary).toString()
        }
        // The artifact map drops the two original keys and adds the new files with freshly
        // computed hashes, so readPlatform-style checks would cover them.
        return platform.copy(
            runtimeClasspath = platform.runtimeClasspath.map { replacements[it] ?: it },
            mainArtifact = replacements.getValue(platform.mainArtifact),
            artifacts = platform.artifacts - replacements.keys + replacements.values.associateWith { deliveryHash(Files.readAllBytes(Path.of(it))) },
        )
    }

    /**
     * Generated code runs only after the isolation probe, started while an owned canary process is
     * live, proves that the canary is invisible from inside the isolated executor.
     */
    fun requireSafeExecution(run: DeliveryRun, platform: DeliveryTestPlatform, shell: app.host.session.ShellExecutionBoundary) {
        store.controls()
        // The fixed command label gives one scratch directory per run and repair count for this
        // probe.
        val directory = temporaryDirectory(run, listOf("trusted-process-isolation-admission"))
        Files.createDirectories(directory)
        // The block receives a process id from withDeliveryProcessCanary and probes against it
        // while the canary is still running.
        shell.withDeliveryProcessCanary(directory.toFile()) { pid ->
            runProcessIsolationProbe(platform, directory, run, shell, pid)
        }
    }
    /**
     * Copies the in-scope .kt files from the owning repository or worktree into a freshly emptied
     * source directory, checking each against the frozen snapshot. It returns the confined
     * compiler command that writes into an emptied classes directory.
     */
    fun compilerCommand(run: DeliveryRun, directory: Path, platform: DeliveryTestPlatform, snapshot: DeliverySourceSnapshot): List<String> {
        snapshot.requireScope(run.mission.contract.scopePaths)
        val sources = boundary.requireOwned(directory.resolve("source"))
        val output = boundary.requireOwned(directory.resolve("classes"))
        // resetCompilerDirectory also deletes the directory itself, which is why both are created
        // again right after.
        resetCompilerDirectory(sources)
        resetCompilerDirectory(output)
        Files.createDirectories(sources)
        Files.createDirectories(output)
        require(config.ownsExecution(run)) { "Compilation source belongs to another operation" }
        // Without an operation policy the configured repository is compiled; with one, the
        // mission's worktree is compiled.
        val repository = boundary.requireOwned(Path.of(if (config.operationPolicy == null) config.repositoryPath else run.mission.worktree))
        // Only .kt scope paths are compiled, and each must lie in the host main or test tree under
        // app/host.
        val inputs = run.mission.contract.scopePaths.filter { it.endsWith(".kt") }.map { relative ->
            require(relative.startsWith("services/host/src/main/kotlin/app/host/") || relative.startsWith("services/host/src/test/kotlin/app/host/")) { "Only bounded host Kotlin source has a confined compiler" }
            val path = boundary.sourcePath(repository, relative)
            val expected = snapshot.files.getValue(relative)
            // A deleted file is accepted only if the snapshot recorded it as MISSING; it is then
            // dropped from the inputs.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                require(expected.sha256 == "MISSING") { "Frozen compilation source disappeared" }; null
            } else {
                require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                val bytes = Files.readAllBytes(path)
                require(deliveryHash(bytes) == expected.sha256) { "Compilation input differs from the tested source snapshot" }
                DeliveryWorkerRuntime.requireKotlinSourcePackages(listOf(DeliverySourceChange(relative, expected.sha256, bytes.toString(Charsets.UTF_8))))
                // The copy keeps the path below kotlin/, so the package directories are reproduced
                // under source.
                val target = boundary.requireOwned(sources.resolve(relative.substringAfter("/kotlin/")))
                Files.createDirectories(target.parent); Files.write(target, bytes); target.toString()
            }
        }.filterNotNull()
        // A scope whose .kt files are all missing has nothing to compile and fails.
        require(inputs.isNotEmpty()) { "A confined Kotlin build needs actual frozen source" }
        return compilerArguments(directory, platform, inputs)
    }
    /**
     * The compiler runs from the platform's compiler classpath with no bundled stdlib or reflect.
     * It compiles against the runtime classpath, treats the main artifact as a friend module so
     * internal declarations resolve, loads the serialization plugin and writes to classes.
     */
    private fun compilerArguments(directory: Path, platform: DeliveryTestPlatform, sources: List<String>) = java(platform, directory) + listOf("-cp", platform.compilerClasspath.joinToString(File.pathSeparator), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "-no-stdlib", "-no-reflect", "-jvm-target", "21", "-classpath", platform.runtimeClasspath.joinToString(File.pathSeparator), "-Xfriend-paths=${platform.mainArtifact}", "-Xplugin=${platform.serializationPlugin}", "-d", directory.resolve("classes").toString()) + sources

    /**
     * Rechecks a run that stopped after its first compile failed. Exactly one snapshot and one
     * compile result may be retained, both must match the first builder proposal, and the compile
     * must have failed with a diagnostic. The rebuilt compiler invocation is then passed to the
     * isolated executor.
     */
    fun verifyFailedCompilationHistory(
        run: DeliveryRun,
        generationStartedAt: Instant,
        receipts: Map<String, DeliveryWorkerReceipt>,
    ) {
        require(DeliveryWorkerRuntime.isRestoredCompilerRefusal(run)) { "Failed requirement." }
        val original = retainedInputPlatform(run)
        // The builder receipt of attempt 0 at IMPLEMENT; getValue throws if it is absent.
        val first = receipts
            .getValue(workerArtifact(run.copy(currentStep = DeliveryStep.IMPLEMENT, repairCount = 0), WorkerRole.BUILDER))
            .proposal.applicableChanges()
        val destination = first.map(DeliverySourceChange::path)
        // The first proposal must touch every scope path and nothing else.
        require(destination.toSet() == run.mission.contract.scopePaths.toSet()) {
            "Failed-compiler recovery requires the complete original generated scope"
        }
        // Listing the run directory ensures no second source-snapshot file can exist beside the
        // one examined.
        val snapshots = Files.list(boundary.requireOwned(store.root.resolve("Runs/${run.id}")))
            .use { stream -> stream.filter(::isSourceSnapshotPrefixed).toList() }
        require(snapshots.size == 1) { "Failed-compiler recovery requires one exact original generated snapshot" }
        val snapshot = deliveryJson.decodeFromString(
            DeliverySourceSnapshot.serializer(),
            store.readArtifact("Runs/${run.id}/${snapshots.single().fileName}"),
        )
        snapshot.requireScope(run.mission.contract.scopePaths)
        val hash = snapshot.hash()
        // The snapshot file must be named by its own hash, and every entry must be present with
        // git mode 100644.
        require(
            snapshots.single().fileName.toString() == "source-snapshot-$hash.json" &&
                snapshot.files.values.all { entry ->
                    entry.sha256 != "MISSING" && entry.gitMode == "100644"
                },
        ) { "Failed requirement." }
        first.forEach { change ->
            val bytes = change.content.toByteArray(Charsets.UTF_8)
            snapshot.requireBytes(change.path, bytes)
        }
        // single requires exactly one test command that has an element ending in :compileKotlin.
        val command = run.mission.contract.testCommands.single { candidate -> candidate.any { it.endsWith(":compileKotlin") } }
        // Attempt 0's result name is test-<hash of the command joined by the record
        // separator>-0.json.
        val relative = "Artifacts/${run.id}/test-${deliveryHash(command.joinToString("\u001e"))}-0.json"
        val records = Files.list(boundary.requireOwned(store.root.resolve("Artifacts/${run.id}")))
            .use { stream -> stream.filter(::isTestOrCompiledFile).toList() }
        // Any extra test- or compiled- artifact, such as a later test run or a frozen JAR, makes
        // recovery fail.
        require(records.size == 1 && records.single().fileName == Path.of(relative).fileName) {
            "Failed-compiler recovery cannot hide successful compilation, other tests or executable snapshots"
        }
        val result = deliveryJson.decodeFromString(
            DeliveryConfinedTestResult.serializer(),
            store.readArtifact(relative),
        )
        // The result must show one executed command with one output, exit code 1 on both, no test
        // summary, and a compiler error: line in the redacted stderr.
        require(
            result.requestedCommand == command &&
                result.executedCommands.size == 1 &&
                result.outputs.size == 1 &&
                result.exitCode == 1 &&
                result.summary == null &&
                result.outputs.single().exitCode == 1 &&
                result.outputs.single().stderrRedacted.orEmpty().contains("error:"),
        ) { "Only the original completed failed Kotlin compiler, not successful or generated-test execution, may recover" }
        val platform = scopedPlatform(
            run,
            original,
            hash,
            DeliveryBaselinePruner::prune,
        )
        // repairCount is reset to 0 so the directory is the one used by the original attempt-0
        // compile.
        val directory = temporaryDirectory(run.copy(repairCount = 0), command)
        val sources = requireRetainedCompilerSource(run, directory, snapshot)
        DeliveryIsolatedExecutor(store, boundary).verifyFailedCompilationHistory(
            run,
            original,
            platform,
            directory,
            compilerArguments(directory, platform, sources),
            generationStartedAt,
            result,
        )
    }

    /**
     * True if, for some attempt from 0 to repairCount, a host test command's retained result
     * exited with 1 and has a summary. That means the tests ran and failed, as opposed to a
     * compile failure, which has no summary. With repairCount 1, attempts 0 and 1 are checked.
     */
    internal fun hasRetainedGeneratedTestFailure(run: DeliveryRun): Boolean = (0..run.repairCount)
        .any { attempt ->
            run.mission.contract.testCommands.filter { ":services:host:test" in it }
                .any { command ->
                    val ref = "Artifacts/${run.id}/test-${deliveryHash(command.joinToString("\u001e"))}-$attempt.json"
                    // A retained result whose requestedCommand differs from the command that names
                    // it throws instead of returning false.
                    store.artifactExists(ref) && deliveryJson
                        .decodeFromString(DeliveryConfinedTestResult.serializer(), store.readArtifact(ref))
                        .also { require(it.requestedCommand == command) }
                        .let { it.exitCode == 1 && it.summary != null }
                }
        }

    internal fun verifyFailedExecutionHistory(
        run: DeliveryRun,
        generationStartedAt: Instant,
        receipts: Map<String, DeliveryWorkerReceipt>,
    ): DeliveryFailedExecutionProof {
        // The failed lane returns every admitted attempt's snapshot and result.
        require(DeliveryWorkerRuntime.isRestoredFailedExecution(run)) { "Failed requirement." }
        return verifyExecutionHistory(run, generationStartedAt, receipts, successful = false).let {
            DeliveryFailedExecutionProof(it.snapshots, it.results)
        }
    }

    internal fun verifyTestedExecutionHistory(
        run: DeliveryRun,
        generationStartedAt: Instant,
        receipts: Map<String, DeliveryWorkerReceipt>,
    ): DeliverySourceSnapshot {
        // The successful lane allows only attempt 0, so exactly one snapshot is returned.
        require(DeliveryWorkerRuntime.isTestedContextRefusal(run)) { "Failed requirement." }
        return verifyExecutionHistory(run, generationStartedAt, receipts, successful = true)
            .snapshots.values.single()
    }

    /**
     * Verifies the retained execution history of a run. The exact build and test commands,
     * self-named source snapshots, hash-bound results and receipts of every admitted attempt
     * must agree, and the rebuilt invocations are handed to the isolated executor for checking.
     */
    private fun verifyExecutionHistory(
        run: DeliveryRun,
        generationStartedAt: Instant,
        receipts: Map<String, DeliveryWorkerReceipt>,
        successful: Boolean,
    ): RetainedExecutionHistory {
        // Works from the platform the run was bound to, not from the current process's platform.
        val original = retainedInputPlatform(run)
        val runDirectory = boundary.requireOwned(store.root.resolve("Runs/${run.id}"))
        val artifactDirectory = boundary.requireOwned(store.root.resolve("Artifacts/${run.id}"))
        // Every source-snapshot file in the run directory, and every test- or compiled- file in
        // the artifact directory, must be matched by an attempt below.
        val retainedSnapshots = Files.list(runDirectory).use { paths ->
            paths.filter { it.fileName.toString().startsWith("source-snapshot-") }
                .map { it.fileName.toString() }.toList()
        }
        val retainedResults = Files.list(artifactDirectory).use { paths ->
            paths.filter { Files.isRegularFile(it) && isTestOrCompiledFile(it) }
                .map { it.fileName.toString() }.toList()
        }
        // Between 1 and 3 snapshots and between 1 and 9 results may be retained.
        require(retainedSnapshots.size in 1 until 4)
        require(retainedResults.size in 1 until 10)
        // Both maps are keyed by attempt number. failures holds each attempt's final result in the
        // successful lane too.
        val snapshots = linkedMapOf<Int, DeliverySourceSnapshot>()
        val failures = linkedMapOf<Int, DeliveryConfinedTestResult>()
        val expectedResults = linkedSetOf<String>()
        val invocations = mutableListOf<DeliveryRetainedInvocation>()
        // Only the canonical compilation command and one canonical test command are accepted.
        val compilerRequest = run.mission.contract.testCommands.single {
            it == listOf("./gradlew", "--offline", ":services:host:compileKotlin")
        }
        val testRequest = run.mission.contract.testCommands.single {
            it.size == 5 &&
                it.take(4) == listOf("./gradlew", "--offline", ":services:host:test", "--tests")
        }
        // The mission must contain exactly the compile command followed by the single-class test
        // command.
        require(run.mission.contract.testCommands == listOf(compilerRequest, testRequest))
        // The class filter is the fifth element of the test command.
        val classes = listOf(testRequest.last())
        // Attempts run from 0 to repairCount; with repairCount 2 that is attempts 0, 1 and 2.
        repeat(run.repairCount + 1) { attempt ->
            val historical = run.copy(repairCount = attempt)
            // An attempt with no builder receipt is skipped. Any artifacts it left would then be
            // orphans and fail the final comparison.
            val builderReceipt = receipts[workerArtifact(
                historical.copy(currentStep = DeliveryStep.IMPLEMENT),
                WorkerRole.BUILDER,
            )] ?: return@repeat
            val reviewReceipt = receipts[workerArtifact(
                historical.copy(currentStep = DeliveryStep.BUILD),
                WorkerRole.EVIDENCE_REVIEWER,
            )]
            // Only attempts whose changes were approved by both the builder and the evidence
            // reviewer were executed.
            if (builderReceipt.proposal.verdict != "APPROVE" ||
                builderReceipt.proposal.byteChanges().isEmpty() ||
                reviewReceipt?.proposal?.verdict != "APPROVE") {
                return@repeat
            }
            // Result names follow test-<command hash>-<attempt>.json.
            val buildName = "test-${deliveryHash(compilerRequest.joinToString("\u001e"))}-$attempt.json"
            require(buildName in retainedResults) {
                "Every admitted historical source attempt needs its actual compiler result"
            }
            val buildArtifactText = store.readArtifact("Artifacts/${run.id}/$buildName")
            val buildResult = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(buildArtifactText)
            // The build result must record one executed command and one output whose exit code
            // equals the overall exit code, with no test summary.
            require(buildResult.requestedCommand == compilerRequest &&
                buildResult.outputs.size == 1 && buildResult.executedCommands.size == 1 &&
                buildResult.summary == null &&
                buildResult.outputs.single().exitCode == buildResult.exitCode)
            expectedResults += buildName
            val testName = "test-${deliveryHash(testRequest.joinToString("\u001e"))}-$attempt.json"
            // A build that exited with 0 means the generated tests must also have run.
            val executed = buildResult.exitCode == 0
            val resultName: String
            val resultText: String
            val result: DeliveryConfinedTestResult
            if (executed) {
                require(testName in retainedResults) {
                    "A successful historical build cannot hide subsequent generated execution"
                }
                resultName = testName
                resultText = store.readArtifact("Artifacts/${run.id}/$resultName")
                result = deliveryJson.decodeFromString(resultText)
                val summary = checkNotNull(result.summary)
                // The summary must balance. For example, found 10 = started 8 + skipped 2, and
                // started 8 = succeeded 6 + failed 1 + aborted 1. The successful lane must prove
                // the contract; the failed lane needs failed > 0 and must not prove it.
                val sound = result.requestedCommand == testRequest &&
                    result.executedCommands.size == 2 && result.outputs.size == 2 &&
                    result.outputs.first().exitCode == 0 &&
                    result.outputs.last().exitCode == result.exitCode &&
                    result.exitCode == (if (successful) 0 else 1) &&
                    summary.found > 0 && summary.started > 0 &&
                    summary.started == summary.succeeded + summary.failed + summary.aborted &&
                    summary.found == summary.started + summary.skipped &&
                    if (successful) summary.proves(run.mission.contract)
                    else summary.failed > 0 && !summary.proves(run.mission.contract)
                require(sound) { "Retained generated execution must prove its exact successful or failed recovery lane" }
                expectedResults += testName
            } else {
                // A failed compilation with a compiler diagnostic is the only execution result
                // of this attempt; no generated test run may be retained for it.
                val compilerDiagnostic = !successful &&
                    buildResult.exitCode == 1 &&
                    "error:" in (buildResult.outputs.single().stderrRedacted ?: "")
                // Compile failures are accepted only in the failed lane, with exit 1, an error:
                // diagnostic and no test result for the attempt.
                require(compilerDiagnostic && testName !in retainedResults)
                resultName = buildName
                resultText = buildArtifactText
                result = buildResult
            }
            val hash = deliveryHash(resultText)
            // This exact string, naming the artifact and its hash, must appear in the diagnostics
            // below.
            val boundResult = "full artifact=Artifacts/${run.id}/$resultName; sha256=$hash"
            // Every failed attempt must retain its own hash-bound diagnostic.
            if (!successful) {
                // A failure before the last attempt is looked up in repair-feedback-<attempt +
                // 1>.json; the last attempt's failure is looked up in the run's blocker reason.
                val diagnostics = if (attempt < run.repairCount) {
                    // This failure caused the next repair, whose feedback carries the diagnostic.
                    store.readArtifact(
                        "Runs/${run.id}/repair-feedback-${attempt + 1}.json",
                    )
                } else {
                    // With no blocker the text is empty, so the containment check fails.
                    run.blocker?.reason ?: ""
                }
                require(boundResult in diagnostics) {
                    "Each failed result must retain its original hash-bound repair or terminal diagnostics"
                }
            }
            val candidates = retainedSnapshots.mapNotNull { name ->
                require(Regex("""source-snapshot-[0-9a-f]{64}\.json""").matches(name))
                val snapshot = deliveryJson.decodeFromString<DeliverySourceSnapshot>(
                    store.readArtifact("Runs/${run.id}/$name"),
                ).also {
                    it.requireScope(run.mission.contract.scopePaths)
                    require(name == "source-snapshot-${it.hash()}.json" &&
                        it.files.values.all { contents -> contents.sha256 != "MISSING" && contents.gitMode == "100644" })
                }
                // A snapshot is a candidate when every proposed change's content hash equals the
                // snapshot's entry for that path.
                snapshot.takeIf {
                    builderReceipt.proposal.changes.all { change ->
                        snapshot.files[change.path]?.sha256 == deliveryHash(change.content)
                    }
                }
            }
            // Exactly one retained snapshot must contain this proposal's changes, and every
            // change must lie within the mission scope.
            require(candidates.size == 1 && builderReceipt.proposal.changes.isNotEmpty() &&
                builderReceipt.proposal.changes.all { run.mission.contract.scopePaths.contains(it.path) }) {
                "Each failed execution needs one exact complete admitted source snapshot and bounded changes"
            }
            val sourceSnapshot = candidates.single()
            builderReceipt.proposal.changes.forEach { change ->
                sourceSnapshot.requireBytes(change.path, change.content.toByteArray(Charsets.UTF_8))
            }
            // Two attempts may not share a snapshot, so each admitted attempt accounts for a
            // distinct snapshot file.
            require(snapshots.values.none { it.hash() == sourceSnapshot.hash() })
            snapshots[attempt] = sourceSnapshot
            failures[attempt] = result
            // This uses DeliveryBaselinePruner::verify rather than prune, with the snapshot hash
            // naming the baseline JARs.
            val executionPlatform = scopedPlatform(
                run,
                original,
                sourceSnapshot.hash(),
                DeliveryBaselinePruner::verify,
            )
            // This is the directory of this attempt's compile, keyed by the historical repair
            // count.
            val executionDirectory = temporaryDirectory(historical, compilerRequest)
            // The compile copy must have a non-empty classes directory exactly when the build
            // succeeded, and no junit.json report.
            val executionInputs = requireRetainedSource(
                run, executionDirectory, sourceSnapshot, executed, null,
            )
            // Each invocation pairs a rebuilt command with the command and output actually
            // recorded, for the isolated executor to compare.
            invocations += DeliveryRetainedInvocation(
                executionPlatform,
                executionDirectory,
                compilerArguments(executionDirectory, executionPlatform, executionInputs),
                buildResult.executedCommands.single(),
                buildResult.outputs.single(),
            )
            if (executed) {
                val generatedDirectory = temporaryDirectory(historical, testRequest)
                // The test directory must hold compiled classes and a junit.json report equal to
                // the recorded summary.
                val generatedInputs = requireRetainedSource(
                    run, generatedDirectory, sourceSnapshot, true, result.summary,
                )
                val compiledName = "compiled-${sourceSnapshot.hash()}.jar"
                expectedResults += compiledName
                // The compiled artifact of this snapshot must itself be retained.
                require(compiledName in retainedResults)
                val compiledPath = boundary.requireOwned(artifactDirectory.resolve(compiledName))
                // The frozen JAR must contain exactly the class files in the test directory, byte
                // for byte.
                requireRetainedClasses(generatedDirectory, compiledPath)
                invocations += DeliveryRetainedInvocation(
                    executionPlatform,
                    generatedDirectory,
                    compilerArguments(generatedDirectory, executionPlatform, generatedInputs),
                    result.executedCommands.first(),
                    result.outputs.first(),
                )
                // The JUnit invocation's platform also lists the compiled JAR and its hash.
                val executablePlatform = executionPlatform.copy(
                    artifacts = executionPlatform.artifacts +
                        (compiledPath.toString() to deliveryHash(Files.readAllBytes(compiledPath))),
                )
                invocations += DeliveryRetainedInvocation(
                    executablePlatform,
                    generatedDirectory,
                    generatedJunitCommand(
                        generatedDirectory, compiledPath, executionPlatform, classes,
                    ),
                    result.executedCommands.last(),
                    result.outputs.last(),
                )
            }
        }
        // Every retained snapshot and result must belong to a verified attempt; orphans fail.
        val exactEvidence = snapshots.isNotEmpty() && snapshots.size == retainedSnapshots.size &&
            expectedResults == retainedResults.toSet() &&
            expectedResults.size == retainedResults.size
        require(exactEvidence) { "Failed execution recovery cannot hide snapshots, tests, successful attempts or executable artifacts" }
        // This cannot be empty here, because the check above requires at least one snapshot, and
        // failures gains an entry for each snapshot.
        val finalAttempt = failures.keys.maxOf { it }
        if (successful) {
            // A successful run must have executed only its first attempt.
            require(snapshots.keys == setOf(0) && failures.keys == setOf(0))
            // Each test receipt must point at its attempt-0 artifact and repeat its hash, command,
            // exit code, summary and executed commands, and its snapshot hash must be attempt 0's.
            run.testReceipts.forEach { receipt ->
                val path = "Artifacts/${run.id}/" +
                    "test-${deliveryHash(receipt.command.joinToString("\u001e"))}-0.json"
                val bytes = store.readArtifact(path)
                val result = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(bytes)
                require(receipt.artifactPath == boundary.requireOwned(store.root.resolve(path)).toString() &&
                    receipt.artifactHash == deliveryHash(bytes) &&
                    receipt.command == result.requestedCommand &&
                    receipt.exitCode == result.exitCode &&
                    receipt.summary == result.summary &&
                    receipt.executedCommands == result.executedCommands &&
                    receipt.snapshotHash == snapshots.getValue(0).hash())
            }
        } else if (run.testReceipts.isNotEmpty()) {
            // Only the final failed attempt keeps a receipt; earlier attempts are verified by the
            // loop above.
            val receipt = run.testReceipts.single()
            val finalCommand = failures.getValue(finalAttempt).requestedCommand
            val finalPath = "Artifacts/${run.id}/test-${deliveryHash(finalCommand.joinToString("\u001e"))}-$finalAttempt.json"
            val finalArtifact = failures.getValue(finalAttempt)
            // The single receipt must describe the final attempt's artifact and snapshot, and the
            // run's tested snapshot must be that same snapshot.
            require(receipt.artifactPath == boundary.requireOwned(store.root.resolve(finalPath)).toString() &&
                receipt.artifactHash == deliveryHash(store.readArtifact(finalPath)) &&
                receipt.command == finalCommand &&
                receipt.exitCode == finalArtifact.exitCode &&
                receipt.summary == finalArtifact.summary &&
                receipt.executedCommands == finalArtifact.executedCommands &&
                receipt.snapshotHash == snapshots.getValue(finalAttempt).hash() &&
                run.testedSnapshotHash == receipt.snapshotHash)
        } else {
            // Without receipts, no snapshot may be marked as tested and the run must have stopped
            // before executing a later attempt.
            require(run.testedSnapshotHash == null &&
                (run.currentStep == DeliveryStep.IMPLEMENT ||
                    DeliveryWorkerRuntime.isRestoredTerminalAdmissionRefusal(run) &&
                    finalAttempt < run.repairCount)) {
                "Cleared transient test receipts require a verified later pre-execution refusal, not hidden latest execution"
            }
        }
        // The collected invocations, in attempt order, are checked against the executor's retained
        // container history.
        DeliveryIsolatedExecutor(store, boundary).verifyFailedExecutionHistory(
            run, original, invocations, generationStartedAt,
        )
        return RetainedExecutionHistory(snapshots, failures)
    }

    private companion object {
        /**
         * 64 × 1024 × 1024 = 67,108,864 bytes, used both per class file and for the total size of
         * a compiled JAR.
         */
        private const val MaxJarBytes = 64L * 1024 * 1024
        /**
         * Upper size of a retained junit.json report.
         */
        private const val MaxExecutedTestReportBytes = 256_000L
    }

/**
 * Checks a failed compile's directory: junit.json must be absent and the classes directory must be
 * empty.
 */
internal fun requireRetainedCompilerSource(
        run: DeliveryRun,
        directory: Path,
        snapshot: DeliverySourceSnapshot,
    ): List<String> = requireRetainedSource(run, directory, snapshot, compiled = false, summary = null)

    /**
     * Checks a retained compiler directory. source must hold exactly the scope files, each
     * matching the snapshot and declaring the package of its directory. junit.json must match
     * summary when one is given, and classes must be non-empty exactly when compiled is true.
     * Returns the source file paths in scope order.
     */
    private fun requireRetainedSource(
        run: DeliveryRun,
        directory: Path,
        snapshot: DeliverySourceSnapshot,
        compiled: Boolean,
        summary: DeliveryExecutedTestSummary?,
    ): List<String> {
        snapshot.requireScope(run.mission.contract.scopePaths)
        val source = boundary.requireOwned(directory.resolve("source"))
        val report = boundary.requireOwned(directory.resolve("junit.json"))
        require(Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS))
        if (summary == null) require(!Files.exists(report, LinkOption.NOFOLLOW_LINKS))
        else {
            require(
                Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS) &&
                    Files.size(report) <= MaxExecutedTestReportBytes &&
                    deliveryJson.decodeFromString<DeliveryExecutedTestSummary>(Files.readString(report)) == summary,
            )
        }
        // Unlike compilerCommand, every scope path must be present here, not only .kt files, and
        // each must be at most 200,000 bytes.
        val expected = run.mission.contract.scopePaths.map { path ->
            require(
                path.startsWith("services/host/src/main/kotlin/app/host/") ||
                    path.startsWith("services/host/src/test/kotlin/app/host/"),
            )
            val file = boundary.requireOwned(source.resolve(path.substringAfter("/kotlin/")))
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.size(file) <= 200_000L)
            val bytes = Files.readAllBytes(file)
            snapshot.requireBytes(path, bytes)
            val relative = path.substringAfter("/kotlin/")
            // For app/host/delivery/X.kt the expected declaration is package app.host.delivery,
            // matched on its own line.
            val expectedPackage = relative.substringBeforeLast('/').replace('/', '.')
            // The declared package must match the file's directory below kotlin/.
            require(Regex("(?m)^package\\s+" + Regex.escape(expectedPackage) + "\\s*$").containsMatchIn(String(bytes)))
            file
        }
        // Any non-directory entry counts, so a stray file or link in source fails the comparison.
        val actual = Files.walk(source).use { paths ->
            paths.map(boundary::requireOwned).filter { file ->
                !Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)
            }.toList()
        }
        require(actual.toSet() == expected.toSet() && actual.size == expected.size) {
            "Retained compiler copies must contain only the complete original frozen source"
        }
        val classes = boundary.requireOwned(directory.resolve("classes"))
        // The classes directory must exist, and whether it has any entry must match compiled.
        require(
            Files.isDirectory(classes, LinkOption.NOFOLLOW_LINKS) &&
                Files.list(classes).use { it.findAny().isPresent } == compiled,
        ) { "Retained class output must reflect actual successful or failed compilation" }
        return expected.map(Path::toString)
    }

    /**
     * Checks that a frozen JAR holds exactly the class output files of a directory, with the same
     * relative names and hashes.
     */
    private fun requireRetainedClasses(directory: Path, compiled: Path) {
        // The JAR must be between 1 byte and 64 MiB.
        require(
            Files.isRegularFile(compiled, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(compiled) in 1..MaxJarBytes,
        )
        val classes = boundary.requireOwned(directory.resolve("classes"))
        val files = Files.walk(classes).use { paths ->
            paths.map(boundary::requireOwned).filter { file ->
                !Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)
            }.toList()
        }
        // Between 1 and 4,096 output files are allowed.
        require(files.isNotEmpty() && files.size <= 4096)
        val expected = files.associate { file ->
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.size(file) <= MaxJarBytes)
            classes.relativize(file).toString().replace('\\', '/') to deliveryHash(Files.readAllBytes(file))
        }
        var total = 0L
        JarFile(compiled.toFile()).use { jar ->
            val entries = jar.entries().asSequence().toList()
            // Entry names must be unique and equal the set of output files, so the JAR cannot add
            // or omit a file.
            require(
                entries.size == expected.size &&
                    entries.map(JarEntry::getName).toSet() == expected.keys &&
                    entries.map(JarEntry::getName).distinct().size == entries.size,
            )
            entries.forEach { entry ->
                require(
                    !entry.isDirectory && entry.size in 1..MaxJarBytes &&
                        entry.name.let { it.startsWith("app/host/") || it.startsWith("META-INF/") },
                )
                // addExact throws on overflow instead of wrapping before the 64 MiB total is
                // tested.
                total = Math.addExact(total, entry.size)
                require(total <= MaxJarBytes)
                // Reading one byte more than the declared size exposes an entry longer than its
                // header claims.
                val bytes = jar.getInputStream(entry).use { it.readNBytes((entry.size + 1).toInt()) }
                require(bytes.size.toLong() == entry.size && deliveryHash(bytes) == expected.getValue(entry.name))
            }
        }
    }

  /**
   * Freezes compiled tests into a jar named by the snapshot hash below Colter-owned storage.
   * Entries are sorted so directory iteration order never changes the frozen snapshot.
   */
  fun freezeClasses(run: DeliveryRun, directory: Path, snapshotHash: String): Path {
    // The JAR is named by the snapshot hash, so a replay for the same snapshot targets the same
    // file.
    val source = boundary.requireOwned(directory.resolve("classes"))
    val target = boundary.requireOwned(
      store.root.resolve("Artifacts/${run.id}/compiled-$snapshotHash.jar")
    )
    target.parent.createDirectories()
    // The pending name is fixed per target and is removed in the finally block on success and on
    // failure.
    val pending = boundary.requireOwned(target.resolveSibling("${target.fileName}.pending"))
    try {
      JarOutputStream(Files.newOutputStream(pending)).use { output ->
        Files.walk(source).use { stores ->
          stores
            .filter { isRegularFile(it) }
            .sorted()
            .forEach { writeClassEntry(source, output, it) }
        }
      }
      // On replay the newly built JAR must hash the same as the stored one. The fixed entry
      // timestamps make identical classes yield identical bytes.
      if (target.exists(LinkOption.NOFOLLOW_LINKS)) {
        require(deliveryHash(target.readBytes()) == deliveryHash(pending.readBytes())) {
          "Compiled snapshot changed on replay"
        }
      } else {
        // The first freeze publishes the JAR by an atomic move, so the target never appears half
        // written.
        Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE)
      }
      return target
    } finally {
      Files.deleteIfExists(pending)
    }
  }

  /** Builds the command line for an exact, allow-listed JUnit selection against the frozen compiled classes. */
  fun junitCommand(
    directory: Path,
    compiled: Path,
    platform: DeliveryTestPlatform,
    classes: List<String>
  ): List<String> {
    // Classes must be distinct names starting app.host. and ending in Test. For example,
    // app.host.delivery.FooTest is accepted and app.host.Foo is refused.
    require(
      classes.isNotEmpty() &&
        classes.distinct().size == classes.size &&
        classes.all { Regex("app\\.host\\.[A-Za-z0-9_.]+Test").matches(it) }
    )
    val java = java(platform, directory)
    // The driver classpath comes first, then the compiled JAR, then the runtime classpath.
    // distinct keeps the first occurrence, so a duplicate keeps its earlier position.
    val selector = platform.driverClasspath +
      compiled.toString() +
      platform.runtimeClasspath
    val classpath = selector.distinct().joinToString(File.pathSeparator)
    // DeliveryJunitMain receives the report path and then the class names.
    return java + listOf(
      "-cp",
      classpath,
      "app.host.delivery.DeliveryJunitMain",
      directory.resolve("junit.json").toString()
    ) + classes
  }

  fun generatedJunitCommand(
    directory: Path,
    compiled: Path,
    platform: DeliveryTestPlatform,
    classes: List<String>
  ): List<String> {
    // Reuses junitCommand's checks and classpath, then replaces the main class and its arguments.
    val original = junitCommand(directory, compiled, platform, classes)
    val mainIndex = original.indexOf("app.host.delivery.DeliveryJunitMain")
    // Everything before the main class, meaning the java options and -cp classpath, is kept. The
    // security-manager property is inserted there, still as a JVM option, followed by the
    // generated runner with the report path, compiled JAR and a temporary directory.
    return original.take(mainIndex) + listOf(
      "-Djava.security.manager=allow",
      "app.host.delivery.DeliveryGeneratedJunitMain",
      directory.resolve("junit.json").toString(),
      compiled.toString(),
      directory.resolve("temporary").toString()
    ) + classes
  }

  /** Runs the command through a fresh isolated executor. */
  fun execute(
    run: DeliveryRun,
    directory: Path,
    command: List<String>,
    reads: List<Path>,
    shell: ShellExecutionBoundary,
    timeoutMs: Long
  ): DeliverySandboxExecution =
    DeliveryIsolatedExecutor(store, boundary).execute(run, directory, command, reads, shell, timeoutMs)

  /** Wraps the command in sandbox-exec with a profile confining it to the frozen JDK and owned paths. */
  fun command(
    run: DeliveryRun,
    directory: Path,
    command: List<String>,
    reads: List<Path>
  ): List<String> {
    // The command requires an os.name starting with Mac, such as Mac OS X, and an executable
    // /usr/bin/sandbox-exec.
    require(System.getProperty("os.name").startsWith("Mac") &&
      Files.isExecutable(Path.of("/usr/bin/sandbox-exec"))
    ) { "Generated source execution requires the supported local macOS sandbox" }
    val owned = boundary.requireOwned(directory)
    owned.createDirectories()
    // Every extra read path must be owned; each is admitted to the profile only as an exact
    // literal path.
    reads.forEach { boundary.requireOwned(it) }
    val javaHome = Path.of(System.getProperty("java.home")).toRealPath()
    val java = javaHome.resolve("bin/java")
    // The wrapped command must start with the current JDK's bin/java resolved through its real
    // path, which is what java() produces for a matching frozen platform.
    require(command.firstOrNull() == java.toString()) {
      "The confined process must be the frozen JDK"
    }
    val allowedRoots = reads + listOf(
      javaHome,
      owned,
      Path.of("/System/Library"),
      Path.of("/usr/lib"),
      Path.of("/dev/null")
    )
    // Read-metadata is allowed on every ancestor of an allowed root. For /usr/lib that adds /usr
    // and /, and for /dev/null it adds /dev and /. The entries are deduplicated and sorted by
    // string.
    val metadataPaths = allowedRoots
      .flatMap { path ->
        generateSequence(path.parent) { parentOf(it) }.toList()
      }
      .distinct()
      .sortedBy { it.toString() }
    val quotedJavaHome = quote(javaHome.toString())
    val quotedJava = quote(java.toString())
    val quotedWorkingDirectory = quote(owned.toString())
    // The profile denies by default, then reopens reads of the JDK, system libraries, the working
    // directory and the listed files. Writes are limited to the working directory and /dev/null,
    // and only the JDK's java binary may be executed. Network access, fork, Apple events and the
    // securityd lookup are denied.
    val profile = buildString {
      appendLine("(version 1)")
      appendLine("(deny default)")
      appendLine("(allow signal (target self))")
      appendLine("(allow sysctl-read (sysctl-name-regex \"^hw[.]\") (sysctl-name \"kern.osrelease\")")
      appendLine("  (sysctl-name \"kern.ostype\") (sysctl-name \"kern.osversion\") (sysctl-name \"kern.argmax\"))")
      appendLine("(deny file-read*)")
      appendLine("(allow file-read* (subpath $quotedJavaHome) (subpath \"/System/Library\") (subpath \"/usr/lib\")")
      appendLine("  (subpath $quotedWorkingDirectory) ${reads.distinct().joinToString(" ") { literalArgument(it) }}")
      appendLine("  (literal \"/\") (literal \"/dev/null\") (literal \"/dev/random\") (literal \"/dev/urandom\"))")
      appendLine("(allow file-read-metadata ${metadataPaths.joinToString(" ") { literalArgument(it) }})")
      appendLine("(deny file-write*)")
      appendLine("(allow file-write* (subpath $quotedWorkingDirectory) (literal \"/dev/null\"))")
      appendLine("(allow file-map-executable (subpath $quotedJavaHome) (subpath \"/System/Library\")")
      appendLine("  (subpath \"/usr/lib\") (subpath $quotedWorkingDirectory))")
      appendLine("(deny network*)")
      appendLine("(deny process-fork)")
      appendLine("(deny process-exec)")
      appendLine("(allow process-exec (literal $quotedJava))")
      appendLine("(deny appleevent-send)")
      appendLine("(deny mach-lookup (global-name \"com.apple.securityd\"))")
    }
    // The profile file is named by the hash of the wrapped command, and its saved path is passed
    // to sandbox-exec through -f.
    val profileHash = deliveryHash(command.joinToString("\u001e"))
    val profilePath = store.saveArtifact("Artifacts/${run.id}/sandbox-$profileHash.sb", profile)
    return listOf("/usr/bin/sandbox-exec", "-f", profilePath.toString()) + command
  }

  /** Deletes the directory tree deepest entries first; a missing directory is left alone. */
  private fun resetCompilerDirectory(directory: Path) {
    // A path that exists but is not a directory, a link included, fails instead of being deleted.
    if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
      return
    }
    require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
    // Reverse order visits children before parents. /d, /d/a and /d/a/b.kt are deleted as b.kt,
    // then a, then d, so the directory itself is removed as well.
    Files.walk(directory).use { entries ->
      entries.sorted(Comparator.reverseOrder()).forEach { entry ->
        deleteOwnedEntry(entry)
      }
    }
  }

  /**
   * Prefix shared by every confined JVM: the platform JDK's java by real path, a 1024 MB heap, two
   * reported processors, and the scratch directory as both java.io.tmpdir and user.home.
   */
  private fun java(platform: DeliveryTestPlatform, directory: Path) = listOf(
    Path.of(platform.javaHome).toRealPath().resolve("bin/java").toString(),
    "-Xmx1024m",
    "-XX:ActiveProcessorCount=2",
    "-Djava.io.tmpdir=$directory",
    "-Duser.home=$directory"
  )

  private fun collectBaselineSource(
    repository: Path,
    ignored: Set<String>,
    actual: MutableSet<String>,
    entry: Path
  ) {
    boundary.requireOwned(entry)
    if (Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS) &&
      entry.fileName.toString().substringAfterLast('.') in setOf("kt", "java")
    ) {
      val relative = repository.relativize(entry).toString()
      if (relative !in ignored) {
        actual += relative
      }
      require(actual.size <= 10_000) { "Compiled source catalogue exceeded its bound" }
    }
  }

    /**
     * The snapshot and final result of each admitted attempt, keyed by attempt number.
     */
    private data class RetainedExecutionHistory(
        val snapshots: Map<Int, DeliverySourceSnapshot>,
        val results: Map<Int, DeliveryConfinedTestResult>,
    )

    // Runs the isolation probe against the given process id; the gate stays blocked unless the probe
    // reports that the host process is not visible from the sandbox.
    private fun runProcessIsolationProbe(
        platform: DeliveryTestPlatform,
        directory: Path,
        run: DeliveryRun,
        shell: ShellExecutionBoundary,
        ownedProcessId: Long,
    ) {
        /**
         * The probe runs on the driver classpath alone and receives the canary's process id as its
         * only argument.
         */
        val command = java(platform, directory) + listOf(
            "-cp",
            platform.driverClasspath.joinToString(File.pathSeparator),
            "app.host.delivery.DeliveryProcessIsolationProbe",
            ownedProcessId.toString(),
        )
        /**
         * Only the driver JARs are granted as extra reads, and the probe has 15,000 ms to finish.
         */
        val result = execute(
            run,
            directory,
            command,
            platform.driverClasspath.map(Path::of),
            shell,
            15_000,
        )
        val artifact = "Artifacts/${run.id}/process-isolation-${
            deliveryHash(command.joinToString("\u001e"))
        }.json"
        /**
         * The output is stored, under a name derived from the command hash, before it is judged,
         * so a failing probe's output remains available.
         */
        store.saveArtifact(
            artifact,
            deliveryJson.encodeToString(ToolOutputDto.serializer(), result.output),
        )
        /**
         * The probe passes only with exit code 0 and a trimmed stdout of exactly
         * OWNED_PROCESS_CANARY_ISOLATED; a null stdout fails. The error message includes at most
         * 4,000 characters of stderr.
         */
        if (
            result.output.exitCode != 0 ||
            result.output.stdoutRedacted?.trim() != "OWNED_PROCESS_CANARY_ISOLATED"
        ) {
            throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "No validated process-isolated executor is available; host-process " +
                    "metadata must not be visible to generated code; exit=${result.output.exitCode}; " +
                    "stderr=${result.output.stderrRedacted.orEmpty().take(4_000)}",
            )
        }
    }

    private fun isSourceSnapshotName(path: Path): Boolean =
        Regex("""source-snapshot-[0-9a-f]{64}\.json""").matches(path.fileName.toString())

    /**
     * Matches the retained test- result and compiled- JAR artifacts.
     */
    private fun isTestOrCompiledFile(path: Path): Boolean =
        path.fileName.toString().let { it.startsWith("test-") || it.startsWith("compiled-") }

    /**
     * Matches names by prefix only; callers check the full self-hash naming separately.
     */
    private fun isSourceSnapshotPrefixed(path: Path): Boolean =
        path.fileName.toString().startsWith("source-snapshot-")

    private fun fileNameOf(path: Path): String =
        path.fileName.toString()

    private fun isNotDirectory(path: Path): Boolean =
        !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)

    /**
     * Does not follow links, so a symlinked class file is left out of a frozen JAR.
     */
    private fun isRegularFile(path: Path): Boolean =
        Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)

    // Entries get a fixed timestamp so the frozen jar does not depend on when it was built.
    private fun writeClassEntry(source: Path, jar: JarOutputStream, file: Path) {
        boundary.requireOwned(file)
        val relative = source.relativize(file).toString().replace('\\', '/')
        // Output under any other top-level package, or at the root, stops the freeze.
        require(relative.startsWith("app/host/") || relative.startsWith("META-INF/")) {
            "Compiler output escaped its package boundary"
        }
        // A time of 0 gives every entry the same timestamp.
        jar.putNextEntry(JarEntry(relative).apply { time = 0 })
        Files.copy(file, jar)
        jar.closeEntry()
    }

    /**
     * JSON string encoding yields a double-quoted literal with quotes and backslashes escaped, the
     * form the profile's string arguments use.
     */
    private fun quote(value: String): String =
        deliveryJson.encodeToString(String.serializer(), value)

    /**
     * Returns null at the root, which ends the ancestor sequence in command.
     */
    private fun parentOf(parent: Path): Path? = parent.parent

    private fun literalArgument(path: Path): CharSequence = "(literal ${quote(path.toString())})"

    /**
     * Every deleted entry is checked as owned first; deletion fails on a directory that is not
     * empty, which the reverse walk order avoids.
     */
    private fun deleteOwnedEntry(path: Path) {
        Files.delete(boundary.requireOwned(path))
    }
}

/**
 * Name of the platform manifest inside a bundled distribution.
 */
private const val MANIFEST = "manifest.json"
