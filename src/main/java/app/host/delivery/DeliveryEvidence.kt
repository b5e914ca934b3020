/*
 * Holds one evidence record as an immutable, serializable value that ties a pass or fail result
 * and its proof level to an item, mission, run, criteria and base and final source hashes, with
 * optional test, artifact and CI details.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * When kotlinx serialization decodes this class, every property without a default must appear in
 * the input; the properties with defaults may be left out and then become null, an empty list or
 * zero.
 */
@Serializable
data class DeliveryEvidence(
    val id: String,
    val itemId: String,
    val missionId: String,
    val runId: String,
    val criterionIds: List<String>,
    val sourceBaseSha: String,
    val sourceFinalSha: String,
    val branch: String,
    val cardHash: String,
    val proofLevel: ProofLevel,
    val kind: String,
    val passed: Boolean,
    val observedAt: String,
    val provenance: Provenance,
    val artifactPath: String? = null,
    val artifactHash: String? = null,
    val testCommand: List<String> = emptyList(),
    val exitCode: Int? = null,
    val pullRequest: String? = null,
    val ciRun: String? = null,
    val runtimeObservation: String? = null,
    val executedTestCount: Long = 0,
    val passedTestCases: List<String> = emptyList(),
    val testedSnapshotHash: String? = null,
)
