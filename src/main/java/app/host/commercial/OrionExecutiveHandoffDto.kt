/*
 * Holds one serializable handoff record that passes a recommendation for a tenant to a target
 * executive, along with its confidence, evidence and source references, status and data
 * classification.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Properties that have defaults may be missing from decoded input, while all others are required;
 * the timestamps are plain strings, so no date format is checked here.
 */
@Serializable
data class OrionExecutiveHandoffDto(
    val handoffId: String,
    val tenantId: String,
    val sourceExecutive: String = "orion",
    val targetExecutive: String,
    val handoffCategory: String,
    val entityId: String? = null,
    val entityName: String? = null,
    val recommendationId: String? = null,
    val signalId: String? = null,
    val subject: String,
    val intelligenceSummary: String,
    val recommendedAction: String,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>,
    val status: OrionHandoffStatus,
    val outcomeNotes: String? = null,
    val dataClassification: OrionDataClassification,
    val createdBy: String,
    val createdAt: String,
    val acknowledgedAt: String? = null,
)
