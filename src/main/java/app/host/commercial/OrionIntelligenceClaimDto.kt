/*
 * Carries one claim record between JSON and Kotlin through kotlinx.serialization, keeping
 * confidence, freshness, contradiction and evidence-link data together; timestamps and status stay
 * unparsed strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only entityId, contradictionSummary and supersededBy have defaults, so decoding input that lacks
 * any other key fails with a serialization exception.
 */
@Serializable
data class OrionIntelligenceClaimDto(
    val claimId: String,
    val tenantId: String,
    val canonicalCode: String,
    val domain: String,
    val entityId: String? = null,
    val title: String,
    val claimStatement: String,
    val factKind: OrionFactKind,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val confidenceRationale: String,
    val freshnessState: OrionFreshnessState,
    val isSelfObserved: Boolean,
    val hasContradiction: Boolean,
    val contradictionSummary: String? = null,
    val supportingEvidenceIds: List<String>,
    val contradictingEvidenceIds: List<String>,
    val sourceIds: List<String>,
    val status: String,
    val supersededBy: String? = null,
    val dataClassification: OrionDataClassification,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String,
)
