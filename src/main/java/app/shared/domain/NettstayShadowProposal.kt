/*
 * Serializable record of one executive's proposal in a Shadow run, tied to its run, tenant,
 * snapshot and correlation id, with separate lists for facts, inferences and assumptions. It
 * embeds the ObserveAuthorityDenial for its action class and defaults actualActionTaken to NONE.
 * lineage defaults to the evidenceReferences given, including at decoding when lineage is absent,
 * and the trailing nullable evaluation fields start empty, so later outcomes are added through a
 * copy.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What one executive would have done in Shadow; it is always denied and never executed. */
@Serializable
data class NettstayShadowProposal(
    val proposalId: String,
    val runId: String,
    val tenantId: String,
    val snapshotId: String,
    val executiveId: String,
    val executiveName: String,
    val executiveRole: String,
    val sharedObjective: String,
    val evidenceReferences: List<String>,
    val facts: List<String>,
    val inferences: List<String>,
    val assumptions: List<String>,
    val recommendation: String,
    val proposedAction: String,
    val expectedOutcome: String,
    val expectedMagnitude: String?,
    val expectedDirection: String,
    val metricsToWatch: List<String>,
    val kpisToMonitor: List<String>,
    val futureMeasurementRequirement: String,
    val timeHorizon: String,
    val confidence: KnowledgeConfidence,
    val requiredEvidence: List<String>,
    val requiredAuthority: String,
    val approvalRequired: Boolean,
    val actionClass: ObserveActionClass,
    val authorityDenial: ObserveAuthorityDenial,
    val providerId: String,
    val modelId: String,
    val modelExecutionId: String? = null,
    val plannedModelId: String? = null,
    val executionKind: String,
    val correlationId: String,
    val simulationKind: String,
    val producedAt: Instant,
    val lineage: List<String> = evidenceReferences,
    val actualActionTaken: String = "NONE",
    val evaluation: ShadowProposalEvaluation? = null,
    val actualObservedOutcome: String? = null,
    val evaluationResult: String? = null,
    val variance: String? = null,
    val learningUpdate: String? = null,
) {
    // Alias for producedAt; getter only, so it is not serialized.
    val createdAt: Instant get() = producedAt
}
