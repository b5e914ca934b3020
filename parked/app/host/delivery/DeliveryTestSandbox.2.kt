package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeliveryTestSandbox(private val store: DeliveryStore, private val boundary: ColterPathBoundary) {

    private val MAX_SHARED_PREPARATION_RUNS = 64

    fun bindInputPlatform(run: DeliveryRun, runningJar: Path, platform: DeliveryTestPlatform) {
        // Binding happens only in DISCOVER before any worker, run id or changed path exists, so
        // the platform is fixed before generated code could influence it.
        require(run.currentStep == DeliveryStep.DISCOVER && run.workerReservations.isEmpty() && run.workerRunIds.isEmpty() && run.changedPaths.isEmpty()) {
            "Original platform binding must precede every source/model invocation"
        }
        val jar = boundary.requireOwned(runningJar)
        require(Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) && jar.fileName.toString().endsWith(".jar")) { "Failed requirement." }
        val artifactHash = deliveryHash(Files.readAllBytes(jar))
        val relative = "Artifacts/TestPlatform/${run.mission.sourceBaseSha}/$artifactHash/manifest.json"
        // The main artifact hash must equal the running jar's hash, and the stored manifest must
        // equal the supplied platform.
        require(platform.artifacts[platform.mainArtifact] == artifactHash && readPlatform(run, relative) == platform) { "Original platform binding must identify the currently running immutable image" }
        val binding = mapOf(
            "sourceBaseSha" to run.mission.sourceBaseSha,
            "runtimeArtifact" to jar.toString(),
            "runtimeArtifactHash" to artifactHash,
            "platformManifest" to relative,
            "preGenerationOnly" to "true",
            "runtimeGradleExecution" to "none",
        )
        val ref = "Artifacts/${run.id}/trusted-platform-freeze.json"
        // On replay the stored binding must match exactly; a different jar or manifest is refused
        // instead of overwritten.
        if (store.artifactExists(ref)) {
            require(deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(ref)) == binding) { "Original per-run platform binding cannot change on preparation replay" }
        } else {
            // A run that already recorded a baseline source or a shared recovery cannot gain an
            // original binding after the fact.
            require(!store.artifactExists("Runs/${run.id}/baseline-source.json") && !store.artifactExists("Artifacts/${run.id}/trusted-platform-recovery.json")) { "Historical missing platform binding cannot be backfilled as original evidence" }
            store.saveArtifact(ref, deliveryJson.encodeToString(binding))
        }
    }

    fun retainedInputPlatform(run: DeliveryRun): DeliveryTestPlatform {
        val ref = "Artifacts/${run.id}/trusted-platform-freeze.json"
        if (!store.artifactExists(ref)) {
            val recovery = "Artifacts/${run.id}/trusted-platform-recovery.json"
            // Without an original binding or a recorded recovery, the run is blocked instead of
            // falling back to the current platform.
            if (!store.artifactExists(recovery)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Original per-run trusted platform binding is absent; verified shared preparation recovery is required")
            return verifySharedInputPlatform(run, deliveryJson.decodeFromString<DeliverySharedPlatformRecovery>(store.readArtifact(recovery)))
        }
        return originalInputPlatform(run, ref)
    }

    private fun originalInputPlatform(run: DeliveryRun, ref: String): DeliveryTestPlatform {
        val binding = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(ref))
        require(binding["sourceBaseSha"] == run.mission.sourceBaseSha && binding["preGenerationOnly"] == "true" && binding["runtimeGradleExecution"] == "none") { "Input checks require the original native pre-generation binding" }
        val hash = binding["runtimeArtifactHash"] ?: error("Required value was null.")
        val relative = binding["platformManifest"] ?: error("Required value was null.")
        // The hash must be 64 lowercase hex characters and the manifest path is rebuilt from it,
        // so a stored path cannot redirect to another platform.
        require(Regex("[0-9a-f]{64}").matches(hash) && relative == "Artifacts/TestPlatform/${run.mission.sourceBaseSha}/$hash/manifest.json") { "Input checks cannot substitute a platform after the historical invocation" }
        val platform = readPlatform(run, relative)
        require(platform.artifacts[platform.mainArtifact] == hash) { "Retained input platform changed" }
        requireBaselineSource(run, platform)
        return platform
    }

    fun recoverSharedInputPlatform(run: DeliveryRun, generationStartedAt: Instant, workerStartedAt: (String) -> Instant?): DeliveryTestPlatform {
        val original = "Artifacts/${run.id}/trusted-platform-freeze.json"
        if (store.artifactExists(original)) return retainedInputPlatform(run)
        // Recovery is allowed only for the restored-context refusal case; any other run missing
        // its binding is rejected.
        require(DeliveryWorkerRuntime.isRestoredContextRefusal(run)) { "Missing historical platform binding may recover only the exact restored pre-execution context refusal" }
        val recoveryRef = "Artifacts/${run.id}/trusted-platform-recovery.json"
        if (store.artifactExists(recoveryRef)) {
            val recovery = deliveryJson.decodeFromString<DeliverySharedPlatformRecovery>(store.readArtifact(recoveryRef))
            // A replay must present the same generation start that was recorded, otherwise the
            // stored recovery belongs to a different preparation.
            require(recovery.generationStartedAt == generationStartedAt.toString())
            val peer = store.controls().runs.single { it.id == recovery.peerRunId }
            // The peer start is the earliest start among its reserved workers; a reservation with
            // no known start fails here rather than being skipped.
            val peerStart = peer.workerReservations.keys.minOf { checkNotNull(workerStartedAt(it)) }
            require(peerStart.toString() == recovery.peerGenerationStartedAt) { "Original shared preparation worker identity changed" }
            return verifySharedInputPlatform(run, recovery)
        }
        // No stored recovery yet: find the single earlier peer run whose preparation this run shared.
        val executor = DeliveryIsolatedExecutor(store, boundary)
        val currentHistory = executor.retainedHistory(run)
        val currentPreparation = DeliveryIsolatedExecutor.preparationOwner(currentHistory)
        // Candidates are earlier runs with matching repository, worktree, authority and base SHA
        // that reserved workers and hold their own original freeze; peers recovered only through a
        // shared recovery are excluded, so recovery never chains.
        val candidates = store.controls().runs.filter { peer -> peer.id != run.id && peer.repositoryId == run.repositoryId && peer.worktreeId == run.worktreeId && peer.mission.authority == run.mission.authority && peer.mission.sourceBaseSha == run.mission.sourceBaseSha && Instant.parse(peer.startedAt) < Instant.parse(run.startedAt) && peer.workerReservations.isNotEmpty() && store.artifactExists("Artifacts/${peer.id}/trusted-platform-freeze.json") }
        // The candidate list is capped at 64 runs, which bounds the history probes done below.
        require(candidates.size <= MAX_SHARED_PREPARATION_RUNS) { "Shared preparation recovery exceeded its bounded native run catalogue" }
        val matches = candidates.mapNotNull { peer ->
            val peerStart = peer.workerReservations.keys.minOf { checkNotNull(workerStartedAt(it)) }
            DeliveryIsolatedExecutor.sharedPreparationProbe(peer, executor.retainedHistory(peer), currentPreparation, peerStart).takeIf { it.isNotEmpty() }?.let { Triple(peer, peerStart, it) }
        }
        // Zero matches and two or more matches both fail, because recovery must attribute the
        // preparation to exactly one peer.
        require(matches.size == 1) { "Missing original binding requires one unambiguous earlier same-process preparation" }
        val (peer, peerStart, probe) = matches.single()
        val freezeRef = "Artifacts/${peer.id}/trusted-platform-freeze.json"
        val freeze = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(freezeRef))
        // The recovery record pins both missions, the peer freeze file, the peer manifest and both
        // invocation histories by hash, so a later replay can be checked against what was seen
        // now.
        val recovery = DeliverySharedPlatformRecovery(run.id, deliveryHash(deliveryJson.encodeToString(run.mission)), peer.id, deliveryHash(deliveryJson.encodeToString(peer.mission)), deliveryHash(store.readArtifact(freezeRef)), deliveryHash(store.readArtifact(freeze["platformManifest"] ?: error("Required value was null."))), generationStartedAt.toString(), peerStart.toString(), invocationHashes(currentHistory), invocationHashes(probe), deliveryNow())
        // Verification runs before the save, so a failed check leaves no recovery artifact behind.
        val result = verifySharedInputPlatform(run, recovery)
        store.saveArtifact(recoveryRef, deliveryJson.encodeToString(recovery))
        return result
    }

}
