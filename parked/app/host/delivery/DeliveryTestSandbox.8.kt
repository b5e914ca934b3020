package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

class DeliveryTestSandbox(
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary,
) {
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
        val original = retainedInputPlatform(run)
        val runDirectory = boundary.requireOwned(store.root.resolve("Runs/${run.id}"))
        val artifactDirectory = boundary.requireOwned(store.root.resolve("Artifacts/${run.id}"))
        // `use` closes the directory stream after listing. Only file names are kept, and the
        // per-attempt checks compare against them.
        val retainedSnapshots = Files.list(runDirectory).use { paths ->
            paths.filter { it.fileName.toString().startsWith("source-snapshot-") }
                .map { it.fileName.toString() }.toList()
        }
        val retainedResults = Files.list(artifactDirectory).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { it.fileName.toString() }.toList()
        }
        // One to three source snapshots and one to nine result files may be retained; an empty or
        // oversized directory fails before any attempt is examined.
        require(retainedSnapshots.size in 1 until 4)
        require(retainedResults.size in 1 until 10)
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
        // The contract must list exactly these two commands, compilation first and test second,
        // with nothing else before, between or after them.
        require(run.mission.contract.testCommands == listOf(compilerRequest, testRequest))
        // The fifth element of the test command is the `--tests` filter, which is passed on
        // unchanged when the generated JUnit command is rebuilt.
        val classes = listOf(testRequest.last())
        // Attempts are numbered from zero up to `repairCount`. For example, a `repairCount` of 2
        // checks attempts 0, 1 and 2.
        repeat(run.repairCount + 1) { attempt ->
            val historical = run.copy(repairCount = attempt)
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
            // The result name is the hash of the command joined by the record separator U+001E,
            // plus the attempt number. Attempt 1 of the compiler command is stored as
            // `test-<hash>-1.json`.
            val buildName = "test-${deliveryHash(compilerRequest.joinToString("\u001e"))}-$attempt.json"
            require(buildName in retainedResults) {
                "Every admitted historical source attempt needs its actual compiler result"
            }
            val buildArtifactText = store.readArtifact("Artifacts/${run.id}/$buildName")
            val buildResult = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(buildArtifactText)
            // The compiler result must contain exactly one executed command and one output, no
            // test summary, and an output exit code equal to the overall exit code.
            require(buildResult.requestedCommand == compilerRequest &&
                buildResult.outputs.size == 1 && buildResult.executedCommands.size == 1 &&
                buildResult.summary == null &&
                buildResult.outputs.single().exitCode == buildResult.exitCode)
            expectedResults += buildName
            val testName = "test-${deliveryHash(testRequest.joinToString("\u001e"))}-$attempt.json"
            // Only a compilation that exits with 0 leads to a generated test run. Any other exit
            // code makes the compiler result the final result of the attempt.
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
                // The test result holds two stages: compilation of the generated sources, which
                // must exit with 0, and then the JUnit run, whose exit code is the overall one.
                // The summary counts must balance. For example, found 5 = started 4 + skipped 1,
                // and started 4 = succeeded 3 + failed 1 + aborted 0.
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
                // A failed compilation is accepted only for an unsuccessful run, with exit code 1
                // and an `error:` diagnostic. No test result may exist under this attempt's name.
                require(compilerDiagnostic && testName !in retainedResults)
                resultName = buildName
                resultText = buildArtifactText
                result = buildResult
            }
            val hash = deliveryHash(resultText)
            // This exact string, with its artifact path and content hash, is what the feedback or
            // blocker text must contain.
            val boundResult = "full artifact=Artifacts/${run.id}/$resultName; sha256=$hash"
            // Every failed attempt must retain its own hash-bound diagnostic.
            if (!successful) {
                // Repair feedback files are numbered by the attempt they start, so the failure of
                // attempt 0 is recorded in `repair-feedback-1.json`.
                val diagnostics = if (attempt < run.repairCount) {
                    // This failure caused the next repair, whose feedback carries the diagnostic.
                    store.readArtifact(
                        "Runs/${run.id}/repair-feedback-${attempt + 1}.json",
                    )
                } else {
                    // The last attempt has no following repair, so its diagnostic must appear in
                    // the blocker reason. A null blocker gives an empty text, which cannot contain
                    // the bound result.
                    run.blocker?.reason ?: ""
                }
                require(boundResult in diagnostics) {
                    "Each failed result must retain its original hash-bound repair or terminal diagnostics"
                }
            }
            val candidates = retainedSnapshots.filter { name ->
                require(Regex("""source-snapshot-[0-9a-f]{64}\.json""").matches(name))
                val snapshot = deliveryJson.decodeFromString<DeliverySourceSnapshot>(
                    store.readArtifact("Runs/${run.id}/$name"),
                ).also {
                    it.requireScope(run.mission.contract.scopePaths)
                    require(name == "source-snapshot-${it.hash()}.json" &&
                        it.files.values.all { contents -> contents.sha256 != "MISSING" && contents.gitMode == "100644" })
                }
                // A snapshot is a candidate only when every proposed change's content hash matches
                // that file in the snapshot.
                builderReceipt.proposal.changes.all { change ->
                    snapshot.files[change.path]?.sha256 == deliveryHash(change.content)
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
            // Two attempts may not share the same snapshot, so each retained snapshot maps to
            // exactly one attempt.
            require(snapshots.values.none { it.hash() == sourceSnapshot.hash() })
            snapshots[attempt] = sourceSnapshot
            failures[attempt] = result
            val executionPlatform = scopedPlatform(
                run,
                original,
                sourceSnapshot.hash(),
                DeliveryBaselinePruner::inactiveForTerminalEvidence,
            )
            // The compiler and the generated tests get separate directories, each derived from the
            // historical attempt and its command.
            val executionDirectory = temporaryDirectory(historical, compilerRequest)
            val executionInputs = requireRetainedSource(
                run, executionDirectory, sourceSnapshot, executed, null,
            )
            invocations += DeliveryRetainedInvocation(
                executionPlatform,
                executionDirectory,
                compilerArguments(executionDirectory, executionPlatform, executionInputs),
                buildResult.executedCommands.single(),
                buildResult.outputs.single(),
            )
            if (executed) {
                val generatedDirectory = temporaryDirectory(historical, testRequest)
                val generatedInputs = requireRetainedSource(
                    run, generatedDirectory, sourceSnapshot, true, result.summary,
                )
                val compiledName = "compiled-${sourceSnapshot.hash()}.jar"
                expectedResults += compiledName
                // The compiled artifact of this snapshot must itself be retained.
                require(compiledName in retainedResults)
                val compiledPath = boundary.requireOwned(artifactDirectory.resolve(compiledName))
                requireRetainedClasses(generatedDirectory, compiledPath)
                invocations += DeliveryRetainedInvocation(
                    executionPlatform,
                    generatedDirectory,
                    compilerArguments(generatedDirectory, executionPlatform, generatedInputs),
                    result.executedCommands.first(),
                    result.outputs.first(),
                )
                // Only the JUnit invocation sees the compiled jar, and it sees it pinned to the
                // hash of its current bytes.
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
        // `failures` is non-empty here, because `exactEvidence` requires at least one snapshot and
        // every snapshot is recorded together with a failure entry.
        val finalAttempt = failures.keys.maxOf { it }
        if (successful) {
            // A successful run must have executed only its first attempt.
            require(snapshots.keys == setOf(0) && failures.keys == setOf(0))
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
            // The receipt must point at the final attempt's artifact under the name derived from
            // its requested command. When that attempt failed to compile, this is the compiler
            // result.
            val finalPath = "Artifacts/${run.id}/test-${deliveryHash(finalCommand.joinToString("\u001e"))}-$finalAttempt.json"
            val finalArtifact = failures.getValue(finalAttempt)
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
        // The rebuilt invocations are verified only after every retained artifact has been
        // accounted for, so the isolated executor never receives unverified evidence.
        DeliveryIsolatedExecutor(store, boundary).verifyFailedExecutionHistory(
            run, original, invocations, generationStartedAt,
        )
        return RetainedExecutionHistory(snapshots, failures)
    }
}
