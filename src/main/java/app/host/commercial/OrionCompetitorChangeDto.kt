/*
 * Holds one detected competitor change as a serializable record, pairing free-text fields with
 * severity, confidence band and data classification enums and lists of evidence and source
 * references.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so kotlinx.serialization treats each as required and
 * decoding fails if any field is missing.
 */
@Serializable
data class OrionCompetitorChangeDto(
    val changeId: String,
    val tenantId: String,
    val competitorEntityId: String,
    val competitorName: String,
    val changeType: String,
    val severity: OrionSignalSeverity,
    val headline: String,
    val summary: String,
    val commercialImpact: String,
    val recommendedResponse: String,
    val confidenceBand: OrionConfidenceBand,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>,
    val detectedAt: String,
    val dataClassification: OrionDataClassification
)
