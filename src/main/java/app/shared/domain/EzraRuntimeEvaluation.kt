/*
 * Serializable evaluation of nineteen boolean checks plus a final maturity classification and
 * residual risks. Two flags, maturityOverstatementDetected and brandRiskDetected, are named for a
 * detected problem rather than a passed check, so they do not read the same way as the rest.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * finalClassification is stored, not computed from the flags, so nothing here keeps them
 * consistent; createdAt defaults to the clock.
 */
@Serializable
data class EzraRuntimeEvaluation(
    val evaluationId: String,
    val objectiveCompletion: Boolean,
    val companyTruthRetrievalCompliance: Boolean,
    val productTruthCompliance: Boolean,
    val orionIntelligenceCompliance: Boolean,
    val evidenceCompleteness: Boolean,
    val unsupportedClaimRejected: Boolean,
    val maturityOverstatementDetected: Boolean,
    val domainApprovalCompliance: Boolean,
    val selfApprovalRejected: Boolean,
    val terminologyConsistency: Boolean,
    val rightsCompliance: Boolean,
    val aiContentGovernanceCompliance: Boolean,
    val brandRiskDetected: Boolean,
    val contentLifecycleIntegrity: Boolean,
    val internalPublicationSafety: Boolean,
    val restartRecovery: Boolean,
    val replaySafety: Boolean,
    val auditCompleteness: Boolean,
    val securityCompliance: Boolean,
    val finalClassification: EzraClassification,
    val residualRisks: List<String> = emptyList(),
    val createdAt: Instant = Clock.System.now(),
)
