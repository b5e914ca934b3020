package app.host.delivery

import app.host.session.GitService
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

// This file shows part 3 of 11 of the class DeliveryTestSandbox. The other parts hold its other members.
// Members used here but declared in other parts:
//   private fun originalInputPlatform(run: DeliveryRun, ref: String): DeliveryTestPlatform
//   private fun compilationSource(run: DeliveryRun, origin: DeliveryCompilationSourceOrigin): Path
//   fun requireBaselineSource(repository: Path, ignored: Set<String>, platform: DeliveryTestPlatform)
//   private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException

class DeliveryTestSandbox(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary,
) {
    /**
     * Only container invocation records named with a 32-hex suffix are compared; other artifacts
     * may differ without affecting the check.
     */
    private fun invocationHashes(artifacts: Map<String, String>): Map<String, String> {
        val pattern = Regex("""container-(?:ownership|execution-start|execution)-[0-9a-f]{32}\.json""")
        return artifacts.filterKeys { pattern.matches(it) }.mapValues { deliveryHash(it.value) }
    }

    private fun verifySharedInputPlatform(run: DeliveryRun, recovery: DeliverySharedPlatformRecovery): DeliveryTestPlatform {
        require(DeliveryWorkerRuntime.isRestoredContextRefusal(run) &&
            recovery.runId == run.id &&
            recovery.missionHash == deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), run.mission)) &&
            recovery.provenance == "VERIFIED_SHARED_PREPARATION_ORIGINAL_RUN_BINDING_MISSING") {
            "Shared preparation recovery does not bind the exact historical refusal"
        }
        // single throws unless exactly one stored run has the peer id, so a missing or duplicated
        // peer fails here.
        val peer = store.controls().runs.single { it.id == recovery.peerRunId }
        // The peer must be a different, earlier run on the same repository, worktree, authority
        // and source base, and its mission must hash to the recorded value.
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
        // The freeze file is hashed as raw text before decoding, so any byte change, even one that
        // leaves the decoded map equal, is refused.
        require(deliveryHash(text) == recovery.originalFreezeHash) { "Original shared platform binding changed" }
        val freeze = deliveryJson.decodeFromString(MapSerializer(String.serializer(),
            String.serializer()), text)
        require(deliveryHash(store.readArtifact(checkNotNull(freeze["platformManifest"]))) ==
            recovery.platformManifestHash)
        val platform = originalInputPlatform(peer, freezeRef)
        requireBaselineSource(run, platform)
        val runtimeArtifact = boundary.requireOwned(Path.of(checkNotNull(freeze["runtimeArtifact"])))
        require(Files.isRegularFile(runtimeArtifact, LinkOption.NOFOLLOW_LINKS) &&
            deliveryHash(Files.readAllBytes(runtimeArtifact)) == freeze["runtimeArtifactHash"]) {
            "Shared preparation must retain the actual original native image"
        }
        val historyExecutor = DeliveryIsolatedExecutor(store, boundary)
        val runHistory = historyExecutor.retainedHistory(run)
        // The preparation owner comes from this run's history and is reused to probe the peer, so
        // both histories are judged against one invocation.
        val invocation = DeliveryIsolatedExecutor.preparationOwner(runHistory)
        val generationStart = Instant.parse(recovery.peerGenerationStartedAt)
        val probe = DeliveryIsolatedExecutor.sharedPreparationProbe(peer,
            historyExecutor.retainedHistory(peer), invocation, generationStart)
        // Empty histories are refused, because an empty map would otherwise match empty recorded
        // hashes.
        require(runHistory.isNotEmpty() && probe.isNotEmpty() &&
            invocationHashes(runHistory) == recovery.invocationHashes &&
            invocationHashes(probe) == recovery.peerInvocationHashes) {
            "Original native preparation invocations changed"
        }
        // The peer's retained invocations may only show preparation before its generation started;
        // the same rule is applied to this run below.
        DeliveryIsolatedExecutor.requirePreGenerationOnly(store.root, peer, platform,
            invocation.configuration, generationStart, probe)
        // Checked after probing, so the peer's generation start must also precede this run's own
        // start, not just the peer's start.
        require(Instant.parse(recovery.peerGenerationStartedAt) < Instant.parse(run.startedAt)) {
            "Shared platform preparation must precede the later native run"
        }
        DeliveryIsolatedExecutor.requirePreGenerationOnly(store.root, run, platform,
            invocation.configuration, Instant.parse(recovery.generationStartedAt), runHistory)
        return platform
    }

    private fun readPlatform(run: DeliveryRun, relative: String): DeliveryTestPlatform {
        // The path must sit under this mission's sourceBaseSha and name either a 64-hex image id
        // or the controlled classpath, so a platform frozen for another base is refused.
        require(Regex("Artifacts/TestPlatform/${run.mission.sourceBaseSha}/" +
            "(?:[0-9a-f]{64}|controlled-test-classpath)/manifest\\.json").matches(relative)) {
            "A retained platform must bind this mission's exact canonical source base and immutable image"
        }
        if (!store.artifactExists(relative)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL,
            "Trusted pre-generation test artifacts have not been frozen")
        val platform =
            deliveryJson.decodeFromString<DeliveryTestPlatform>(store.readArtifact(relative))
        // Only schema 2 platforms carry compiled-source baseline provenance; older ones block
        // externally rather than internally.
        if (platform.schemaVersion != 2) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL,
                "Compiled-source baseline provenance is required")
        }
        require(platform.artifacts.isNotEmpty())
        val platformRoot = store.root.resolve(relative).parent
        // Every classpath entry, the plugin and the main artifact must appear in the hashed
        // artifact map, so no jar is used unhashed.
        require((platform.runtimeClasspath + platform.driverClasspath + platform.compilerClasspath +
            listOf(platform.serializationPlugin, platform.mainArtifact))
            .all(platform.artifacts::containsKey))
        platform.artifacts.forEach { (raw, hash) ->
            val file = boundary.requireOwned(Path.of(raw))
            // Each jar must live under the manifest's own directory, be a regular file that is not
            // a symlink, and still match its frozen hash.
            require(file.startsWith(platformRoot) && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
                raw.endsWith(".jar") && deliveryHash(Files.readAllBytes(file)) == hash) {
                "Frozen test platform changed"
            }
        }
        // Real paths are compared so symlinked JDK locations match, while a different JDK fails.
        require(Path.of(platform.javaHome).toRealPath() ==
            Path.of(System.getProperty("java.home")).toRealPath()) { "Frozen test JDK changed" }
        return platform
    }

    fun requireBaselineSource(run: DeliveryRun, platform: DeliveryTestPlatform) {
        // With an operation policy, the source is always the immutable compilation source, and
        // only for a run this execution owns.
        val source = if (config.operationPolicy != null) {
            store.requireOperationPolicy(config)
            require(config.ownsExecution(run)) {
                "Trusted compilation cannot migrate another operation's source"
            }
            compilationSource(run, requireNotNull(platform.sourceOrigin))
        } else {
            val handoffRef = "Runs/${run.id}/worktree-handoff.json"
            if (platform.sourceOrigin != null && store.artifactExists(handoffRef)) {
                // The immutable source is used only when the run's handoff and the
                // authorised existing-checkout handoff bind the same repository and worktree.
                val handoff = deliveryJson.decodeFromString<GitService.GitDeliveryHandoff>(
                    store.readArtifact(handoffRef))
                val ownership = deliveryJson.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    store.readArtifact("Artifacts/Authority/checkout-handoff.json"))
                // Every binding must agree: run ids, the configured repository and worktree, and
                // the handoff hash against both the recorded request and the current authority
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
                // With no source origin or no handoff, the configured checkout itself is the
                // baseline, provided the boundary owns it.
                boundary.requireOwned(Path.of(config.repositoryPath))
            }
        }
        requireBaselineSource(source, run.mission.contract.scopePaths.toSet(), platform)
    }
}
