package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * One detected contradiction pair within the contradiction audit.
 */
@Serializable
data class OrionContradictionAuditItemDto(
    val contradictionId: String,
    val claimId: String,
    val claimTitle: String,
    val domain: String,
    val severity: OrionSignalSeverity,
    val supportingPosition: String,
    val contradictingPosition: String,
    val supportingEvidenceRefs: List<String>,
    val contradictingEvidenceRefs: List<String>,
    val confidenceImpactSummary: String,
    val resolutionStatus: String,
    val detectedAt: String
)
