package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString

/**
 * Turns a run's test, CI and source results into stored acceptance evidence.
 */
class DeliveryOrchestrator(
    private val preparedRoot: Path,
    private val store: DeliveryStore,
    private val now: () -> String,
) {
    /**
     * Throws if the run has no artifact recorded for this role.
     */
    private fun receipt(run: DeliveryRun, role: WorkerRole): DeliveryWorkerReceipt {
        return deliveryJson.decodeFromString(
            DeliveryWorkerReceipt.serializer(),
            store.readArtifact(checkNotNull(run.workerArtifacts[role.name])),
        )
    }

    /**
     * Builds one record per applicable criterion that has no human or external gate. The id is a
     * 30-character hash prefix of run, criterion and commit, so reruns on the same commit get the
     * same id.
     */
    private fun evidence(run: DeliveryRun): DeliveryRun {
        // Fails with IllegalStateException if the run has no final commit.
        val sha = checkNotNull(run.sourceFinalSha)
        val records =
            run.mission.contract.acceptance
                .filter { it.applicable && it.humanGate == null && it.externalGate == null }
                .mapNotNull { criterion ->
                    val id = "delivery-evidence-" + "${run.id}:${criterion.id}:$sha".deliveryHash().take(30)
                    // Evidence already recorded for this criterion and commit is reused as is.
                    run.evidence.singleOrNull { it.id == id }?.let { return@mapNotNull it }
                    // Only passing receipts taken on the tested snapshot count. BUILD needs a
                    // compileKotlin command, while other kinds must not have one and need a
                    // summary that proves the contract.
                    val tests = run.testReceipts.filter { receipt ->
                        receipt.exitCode == 0 &&
                            receipt.snapshotHash == run.testedSnapshotHash &&
                            when (criterion.evidenceKind) {
                                "BUILD" -> receipt.command.any { it.endsWith(":compileKotlin") }
                                else -> receipt.command.none { it.endsWith(":compileKotlin") } &&
                                    receipt.summary?.proves(run.mission.contract) == true
                            }
                    }
                    // All matching receipts are saved, but only the first supplies the command and
                    // exit code.
                    val test = tests.firstOrNull()
                    val parts = when (criterion.evidenceKind) {
                        "SOURCE" -> EvidenceParts(
                            store.saveArtifact(
                                "Artifacts/${run.id}/source.json",
                                deliveryJson.encodeToString(
                                    mapOf(
                                        "commitSha" to sha,
                                        "changedPaths" to run.changedPaths.joinToString(","),
                                        "snapshotHash" to checkNotNull(run.testedSnapshotHash),
                                        "independentReview" to run.independentReviewApproved.toString(),
                                    ),
                                ),
                            ).toString(),
                            ProofLevel.SOURCE_COMPLETE,
                            emptyList(),
                            null,
                            null,
                            "SOURCE_INSPECTION",
                        )
                        "CI" -> {
                            // CI evidence needs a SUCCESS state and at least one run; otherwise
                            // the criterion is skipped.
                            if (run.ciState != "SUCCESS" || run.ciRuns.isEmpty()) return@mapNotNull null
                            EvidenceParts(
                                store.saveArtifact(
                                    "Artifacts/${run.id}/ci-acceptance.json",
                                    deliveryJson.encodeToString(
                                        mapOf(
                                            "headSha" to sha,
                                            "runIds" to run.ciRuns.joinToString(","),
                                            "state" to run.ciState,
                                        ),
                                    ),
                                ).toString(),
                                ProofLevel.TEST_PROVEN,
                                emptyList(),
                                null,
                                null,
                                "GITHUB_CI",
                            )
                        }
                        "TEST", "BUILD" -> {
                            // Without a qualifying receipt the criterion gets no evidence. A
                            // single changed artifact fails the whole pass, not just this
                            // criterion.
                            if (test == null) return@mapNotNull null
                            // The frozen test artifacts must still match the hashes recorded in their receipts.
                            tests.forEach { receipt ->
                                require(Files.readAllBytes(Path.of(receipt.artifactPath))
                                    .deliveryHash() == receipt.artifactHash) {
                                    "Underlying frozen test receipt changed"
                                }
                            }
                            EvidenceParts(
                                store.saveArtifact(
                                    "Artifacts/${run.id}/tests-${criterion.id}.json",
                                    deliveryJson.encodeToString(ListSerializer(DeliveryTestReceipt.serializer()), tests),
                                ).toString(),
                                ProofLevel.TEST_PROVEN,
                                test.command,
                                test.exitCode,
                                null,
                                "TEST_COMMAND",
                            )
                        }
                        else -> return@mapNotNull null
                    }
                    // Positional destructuring, so it must follow the EvidenceParts constructor
                    // order.
                    val (artifact, level, command, exit, observation, sourceType) = parts
                    DeliveryEvidence(
                        id = id,
                        cardId = run.mission.itemId,
                        missionId = run.mission.id,
                        runId = run.id,
                        acceptanceIds = listOf(criterion.id),
                        baseSha = run.mission.sourceBaseSha,
                        commitSha = sha,
                        branch = run.mission.branch,
                        cardVersionHash = run.mission.cardHash,
                        proofLevel = level,
                        payloadKind = criterion.evidenceKind,
                        payloadExists = true,
                        recordedAt = now(),
                        provenance = Provenance(
                            sourceKind = sourceType,
                            sourceId = artifact,
                            generatedFromCommit = sha,
                            generatedAt = now(),
                        ),
                        artifactPath = artifact,
                        artifactHash = Files.readAllBytes(Path.of(artifact)).deliveryHash(),
                        command = command,
                        exitCode = exit,
                        pullRequestNumber = run.pullRequest,
                        ciRunId = run.ciRuns.joinToString(","),
                        observedAt = observation,
                        totalCases = if (criterion.evidenceKind == "TEST") {
                            // Sums succeeded counts across receipts, with a missing summary
                            // counting as 0. For example, 3 and 5 give 8. BUILD gets 0.
                            tests.sumOf { it.summary?.succeeded ?: 0L }
                        } else 0L,
                        passedCases = if (criterion.evidenceKind == "TEST") {
                            // A case passed in several receipts is listed once.
                            tests.flatMap { it.summary?.passedCases.orEmpty() }.distinct()
                        } else emptyList(),
                        testedSnapshotHash = run.testedSnapshotHash,
                    )
                }
        // Reused entries are passed to recordEvidence again alongside the new ones.
        records.forEach(store::recordEvidence)
        // Reused entries are also in records, so distinctBy drops the duplicates; on a clash the
        // copy already in run.evidence is kept. Confidence is reset to zero whenever evidence is
        // rebuilt.
        return run.copy(evidence = (run.evidence + records).distinctBy { it.id }, confidence = 0.0)
    }

}
