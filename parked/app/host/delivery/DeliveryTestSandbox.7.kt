package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

class DeliveryTestSandbox(
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary,
) {
    fun verifyFailedCompilationHistory(
        run: DeliveryRun,
        generationStartedAt: Instant,
        receipts: Map<String, DeliveryWorkerReceipt>,
    ) {
        require(DeliveryWorkerRuntime.isRestoredCompilerRefusal(run)) { "Failed requirement." }
        val original = retainedInputPlatform(run)
        val first = receipts
            .getValue(workerArtifact(run.copy(step = DeliveryStep.IMPLEMENT, repairCount = 0), WorkerRole.BUILDER))
            .proposal.applicableChanges()
        val destination = first.map(DeliverySourceChange::path)
        // Recovery accepts only the first builder proposal (IMPLEMENT step, repair 0), and its
        // paths must cover the whole contract scope with nothing added or left out.
        require(destination.toSet() == run.mission.contract.scopePaths.toSet()) {
            "Failed-compiler recovery requires the complete original generated scope"
        }
        val snapshots = Files.list(boundary.requireOwned(store.root.resolve("Runs/${run.id}")))
            .use { stream -> stream.filter(::isOriginalSnapshotFile).toList() }
        require(snapshots.size == 1) { "Failed-compiler recovery requires one exact original generated snapshot" }
        val snapshot = deliveryJson.decodeFromString(
            DeliverySourceSnapshot.serializer(),
            store.readArtifact("Runs/${run.id}/${snapshots.single().fileName}"),
        )
        snapshot.requireScope(run.mission.contract.scopePaths)
        val hash = snapshot.hash()
        // The snapshot file name must embed its own content hash, and every file must be a
        // present, regular non-executable entry (mode 100644).
        require(
            snapshots.single().fileName.toString() == "source-snapshot-$hash.json" &&
                snapshot.files.values.all { entry ->
                    entry.sha256 != "MISSING" && entry.gitMode == "100644"
                },
        ) { "Failed requirement." }
        // Each change the builder proposed must match the snapshot byte for byte, compared as
        // UTF-8.
        first.forEach { change ->
            val bytes = change.content.toByteArray(Charsets.UTF_8)
            snapshot.requireBytes(change.path, bytes)
        }
        // single() throws unless exactly one test command contains a ":compileKotlin" argument.
        val command = run.mission.contract.testCommands.single { candidate -> candidate.any { it.endsWith(":compileKotlin") } }
        val relative = "Artifacts/${run.id}/test-${deliveryHash(command.joinToString("\u001e"))}-0.json"
        val records = Files.list(boundary.requireOwned(store.root.resolve("Artifacts/${run.id}")))
            .use { stream -> stream.filter(::isRecordFile).toList() }
        // Exactly one record file may exist, and it must be the first attempt (suffix -0) of the
        // compile command; any other test, later attempt or extra record fails recovery.
        require(records.size == 1 && records.single().fileName == Path.of(relative).fileName) {
            "Failed-compiler recovery cannot hide successful compilation, other tests or executable snapshots"
        }
        val result = deliveryJson.decodeFromString(
            DeliveryConfinedTestResult.serializer(),
            store.readArtifact(relative),
        )
        // The stored result must show a single executed compile command that exited with 1,
        // printed "error:" on stderr and produced no test summary, so a passing build or a test
        // run cannot count as a compiler failure.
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
        // The directory is derived from repair 0 so it matches the workspace of the original
        // compile attempt.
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
     * Checks every attempt from 0 through repairCount inclusive. A failure counts only with exit
     * code 1 and a non-null summary, meaning the tests actually ran. A record whose requested
     * command differs throws instead of returning false.
     */
    internal fun hasRetainedGeneratedTestFailure(run: DeliveryRun): Boolean = (0..run.repairCount)
        .any { attempt ->
            run.mission.contract.testCommands.filter { ":services:host:test" in it }
                .any { command ->
                    val ref = "Artifacts/${run.id}/test-${deliveryHash(command.joinToString("\u001e"))}-$attempt.json"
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
        require(DeliveryWorkerRuntime.isTestedContextRefusal(run)) { "Failed requirement." }
        // A tested execution is expected to leave exactly one snapshot; single() throws otherwise.
        return verifyExecutionHistory(run, generationStartedAt, receipts, successful = true)
            .snapshots.values.single()
    }
}
