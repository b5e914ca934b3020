/*
 * Carries one consultation result as a serializable record, splitting the reply into facts,
 * inferences, hypotheses and recommendations with a confidence band and score.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only executiveId and paidResearchAutonomy have defaults, so decoding fails when any other field
 * is missing.
 */
@Serializable
data class OrionConsultationResponseDto(
    val runId: String,
    val executiveId: String = "orion",
    val tenantId: String,
    val dataMode: OrionDataMode,
    val question: String,
    val answer: String,
    val facts: List<String>,
    val inferences: List<String>,
    val hypotheses: List<String>,
    val recommendations: List<String>,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val suggestedFollowUps: List<String>,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>,
    val paidResearchAutonomy: String = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
    val generatedAt: String,
)
