package app.host.delivery

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val workers: DeliveryWorkerPort
) {
    private fun propose(
        run: DeliveryRun,
        role: WorkerRole,
        feedback: String = ""
    ): DeliveryRun {
        // Only ARCHITECT and BUILDER get earlier repair failures, newest attempt first, e.g.
        // repairCount 3 gives attempts 3, 2, 1.
        val retained = if (role in setOf(
                WorkerRole.ARCHITECT,
                WorkerRole.BUILDER
            ) && run.repairCount > 0
        ) {
            (run.repairCount downTo 1).mapNotNull { attempt ->
                val ref = repairFeedbackArtifact(run.copy(repairCount = attempt))
                // An attempt with no saved feedback is skipped rather than failing the proposal.
                if (!store.artifactExists(ref)) return@mapNotNull null
                val values = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact(ref))
                // Retained feedback must belong to this exact run, mission and attempt, and to a step before COMMIT
                require(values.keys == setOf(
                    "runId", "missionHash", "repairCount", "failedStep", "reason"
                ) && values["runId"] == run.id && values["missionHash"] ==
                    deliveryHash(deliveryJson.encodeToString(run.mission)) &&
                    values["repairCount"] == attempt.toString() &&
                    DeliveryStep.valueOf(checkNotNull(values["failedStep"])).ordinal <
                    DeliveryStep.COMMIT.ordinal
                ) {
                    "Repair feedback must retain the exact frozen run, mission and bounded attempt"
                }
                attempt to checkNotNull(values["reason"])
            }.joinToString("\n") { (attempt, reason) ->
                "Previous repair attempt $attempt failed: $reason"
            }
        } else ""
        val inherited = if (role in setOf(
                WorkerRole.ARCHITECT, WorkerRole.BUILDER
            )
        ) inheritedTestFeedback(run) else ""
        // Blank parts are dropped and exact duplicates kept once, e.g. a blocker reason equal to
        // the caller's feedback appears only once.
        val actualFeedback = listOf(
            feedback, retained, inherited, run.blocker?.reason.orEmpty()
        ).filter(String::isNotBlank).distinct().joinToString("\n")
        val receipt = workers.propose(run, role, actualFeedback)
        // The receipt is recorded onto the copy returned by latest(run.id), not the passed run;
        // agent run ids stay unique and a role's artifact entry replaces its earlier one.
        val recorded = latest(run.id).let { latest ->
            latest.copy(
                workerRunIds = (latest.workerRunIds + receipt.agentRunId).distinct(),
                workerArtifacts = latest.workerArtifacts + (role.name to workerArtifact(run, role))
            )
        }.also(store::saveRun)
        // BLOCKED from any role is checked first, so it is never turned into a retryable revision.
        if (receipt.proposal.verdict == "BLOCKED") throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "$role cannot satisfy frozen acceptance: ${receipt.proposal.findings.joinToString("; ")}"
        )
        // Non-APPROVE verdicts from other roles do not fail here.
        if (role in setOf(
                WorkerRole.ARCHITECT,
                WorkerRole.BUILDER
            ) && receipt.proposal.verdict != "APPROVE"
        ) throw DeliveryGate(
            DeliveryState.FAILED_RETRYABLE, "$role requested a bounded revision: " +
                reviewFeedback(receipt), true
        )
        return recorded
    }

    private fun repairFeedbackArtifact(run: DeliveryRun) = "Runs/${run.id}/repair-feedback-${run.repairCount}.json"

    private fun saveRepairFeedback(run: DeliveryRun, step: DeliveryStep) {
        val body = deliveryJson.encodeToString(
            mapOf(
                "runId" to run.id,
                "missionHash" to deliveryHash(deliveryJson.encodeToString(run.mission)),
                "repairCount" to run.repairCount.toString(),
                "failedStep" to step.name,
                "reason" to checkNotNull(run.blocker).reason.take(12_000)
            )
        )
        val ref = repairFeedbackArtifact(run)
        // Feedback is write-once: an identical rewrite is allowed, so repeating the same failure
        // is harmless, but a different body for the same attempt is rejected.
        require(!store.artifactExists(ref) || store.readArtifact(ref) == body) {
            "A bounded repair cannot replace its original failure feedback"
        }
        store.saveArtifact(ref, body)
    }

    private fun reviewFeedback(receipt: DeliveryWorkerReceipt) =
        (receipt.proposal.summary + "; " + receipt.proposal.findings.joinToString("; ")).take(
            12_000
        )

    internal fun inheritedTestFeedback(run: DeliveryRun): String {
        val parentId = run.continuationOf ?: return ""
        // single throws if the parent run is missing or recorded more than once.
        val parent = store.read().runs.single { it.id == parentId }
        val refusedWithTests = DeliveryWorkerRuntime.isTestedContextRefusal(parent)
        val feedback = parent.testReceipts.lastOrNull { it.exitCode != 0 }
        if (feedback == null && !DeliveryWorkerRuntime.isRestoredFailedExecution(
                parent
            ) && !DeliveryWorkerRuntime.isRestoredCompilerRefusal(parent) && !refusedWithTests
        ) return ""
        // Lineage is only checked once there is something to inherit.
        require(
            parent.id != run.id && parent.mission.itemId == run.mission.itemId &&
                parent.mission.sourceBaseSha == run.mission.sourceBaseSha &&
                parent.mission.contract.modelId == run.mission.contract.modelId &&
                parent.mission.contract.scopePaths == run.mission.contract.scopePaths &&
                parent.mission.contract.testCommands == run.mission.contract.testCommands &&
                parent.sourceFinalSha == null && parent.pullRequest == null
        ) {
            "Inherited diagnostics require the exact unpublished same-item source, model and test scope"
        }
        // A tested-context refusal takes precedence over any failed test receipt.
        if (refusedWithTests) return "Historical predecessor $parentId passed its original confined " +
            "tests but its next reviewer input was refused. These exact observations are " +
            "provenance, not current acceptance; the new run must execute and independently " +
            "review again: ${DeliveryWorkerRuntime.testReceiptContext(parent.testReceipts)}"
        return "Historical predecessor $parentId failed; this is read-only diagnostic context, " +
            "not current acceptance: " + when {
            feedback != null -> testFeedback(parent, feedback)
            DeliveryWorkerRuntime.isRestoredFailedExecution(parent) &&
                    (parent.currentStep == DeliveryStep.BUILD ||
                        DeliveryTestSandbox(config, store).hasRetainedGeneratedTestFailure(parent)
                    ) -> retainedFailedExecutionFeedback(parent)
            else -> retainedCompilerFeedback(parent)
        }
    }

}
