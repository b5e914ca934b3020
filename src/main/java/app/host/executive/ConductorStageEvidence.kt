/*
 * Serializable record of a stage's evidence, such as commit, test, review, deployment and
 * verification summaries, plus reference strings.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent fields decode; deploymentApplicable defaults to true.
 */
@Serializable
data class ConductorStageEvidence(
    val mergeCommitSha: String? = null,
    val testSummary: String? = null,
    val reviewSummary: String? = null,
    val deploymentApplicable: Boolean = true,
    val deploymentReceipt: String? = null,
    val verificationSummary: String? = null,
    val learningNote: String? = null,
    val evidenceRefs: List<String> = emptyList(),
)
