/*
 * Judges each acceptance criterion of a mission's frozen contract against one run and gives each a
 * disposition. A criterion is settled by the first rule that applies, in this order: it is
 * excluded, it has a human gate, it has an external gate, it is a CI criterion blocked by CI
 * state, and last it is checked against the run's evidence. Evidence counts only if it matches the
 * mission, run, commit and criterion exactly and then passes validEvidence. That last check reads
 * the artifact file through the boundary and compares its hash. complete reduces the resulting
 * list to a single done or not-done answer.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

class DeliveryVerificationService(private val boundary: ColterPathBoundary = ColterPathBoundary()) {
    fun evaluate(mission: DeliveryMission, run: DeliveryRun): List<AcceptanceEvaluation> =
        mission.contract.acceptance.map { criterion ->
            when {
                // Exclusion is checked before any gate, so an excluded criterion is never reported
                // as blocked, and a human gate outranks an external gate.
                !criterion.applicable -> AcceptanceEvaluation(criterion.id, AcceptanceDisposition.NOT_APPLICABLE, emptyList(), "Explicitly excluded by the frozen contract")
                criterion.humanGate != null -> AcceptanceEvaluation(criterion.id, AcceptanceDisposition.BLOCKED_HUMAN, emptyList(), criterion.humanGate)
                criterion.externalGate != null -> AcceptanceEvaluation(criterion.id, AcceptanceDisposition.BLOCKED_EXTERNAL, emptyList(), criterion.externalGate)
                // A CI criterion is blocked only when CI is externally blocked, or when it is
                // pending while the run waits for CI; in any other CI state it falls through and
                // needs real CI evidence.
                criterion.evidenceKind == "CI" && (run.ciState == "BLOCKED_EXTERNAL" || (run.ciState == "PENDING" && run.state == DeliveryState.WAITING_FOR_CI)) ->
                    AcceptanceEvaluation(criterion.id, AcceptanceDisposition.BLOCKED_EXTERNAL, emptyList(), "Current-commit CI remains an external execution gate; no CI pass is claimed")
                else -> {
                    // Every condition must hold for an item. Proof levels are compared by enum
                    // ordinal, so the order of ProofLevel constants decides which levels satisfy a
                    // requirement.
                    val evidence = run.evidence.filter {
                        it.itemId == mission.itemId && it.missionId == mission.id && it.runId == run.id && it.cardHash == mission.cardHash &&
                            it.sourceBaseSha == mission.sourceBaseSha && it.sourceFinalSha == run.sourceFinalSha && it.branch == mission.branch &&
                            criterion.id in it.criterionIds && it.kind == criterion.evidenceKind && it.passed &&
                            it.proofLevel.ordinal >= criterion.requiredProof.ordinal && it.provenance.colterOwnershipConfirmed && it.validEvidence(mission, run)
                    }
                    if (evidence.isEmpty()) AcceptanceEvaluation(criterion.id, AcceptanceDisposition.FAIL, emptyList(), "Criterion-appropriate, current-source evidence is missing")
                    else AcceptanceEvaluation(criterion.id, AcceptanceDisposition.PASS, evidence.map(DeliveryEvidence::id), "Verified evidence bound to the frozen card, mission and commit")
                }
            }
        }

    /**
     * This needs at least one PASS and no disposition other than PASS or NOT_APPLICABLE. An empty
     * list gives false, and so does [NOT_APPLICABLE, NOT_APPLICABLE], while [PASS, NOT_APPLICABLE]
     * gives true. Any FAIL or BLOCKED entry makes it false.
     */
    fun complete(evaluations: List<AcceptanceEvaluation>): Boolean = evaluations.any { it.disposition == AcceptanceDisposition.PASS } &&
        evaluations.all { it.disposition in setOf(AcceptanceDisposition.PASS, AcceptanceDisposition.NOT_APPLICABLE) }

    private fun DeliveryEvidence.validEvidence(mission: DeliveryMission, run: DeliveryRun): Boolean {
        // The commit must be exactly 40 lowercase hex characters, so uppercase or short SHAs are
        // rejected.
        if (!Regex("[0-9a-f]{40}").matches(sourceFinalSha)) return false
        // This applies at TEST_PROVEN or any later ordinal.
        if (proofLevel.ordinal >= ProofLevel.TEST_PROVEN.ordinal && kind in setOf("TEST", "BUILD")) {
            if (exitCode != 0 || testCommand.isEmpty()) return false
        }
        // These checks apply to every TEST item, whatever its proof level.
        if (kind == "TEST") {
            if (executedTestCount < mission.contract.minimumExecutedTests ||
                    !passedTestCases.containsAll(mission.contract.requiredTestCases) ||
                    testedSnapshotHash == null || testedSnapshotHash != run.testedSnapshotHash ||
                    testCommand !in mission.contract.testCommands) return false
        }
        if (proofLevel.ordinal >= ProofLevel.RUNTIME_PROVEN.ordinal &&
                (runtimeObservation.isNullOrBlank() || provenance.sourceType !in setOf("RUNTIME_PROBE", "DEPLOYED_RUNTIME", "PRODUCTION_RUNTIME"))) return false
        // An item without both an artifact path and a hash is rejected, even if every earlier
        // check passed.
        val path = artifactPath ?: return false
        val hash = artifactHash ?: return false
        val resolved = boundary.requireOwned(Path.of(path))
        // With NOFOLLOW_LINKS, a symbolic link is not treated as a regular file, so evidence that
        // points to a link fails.
        return Files.isRegularFile(resolved, LinkOption.NOFOLLOW_LINKS) &&
            deliveryHash(Files.readAllBytes(resolved)) == hash
    }
}
