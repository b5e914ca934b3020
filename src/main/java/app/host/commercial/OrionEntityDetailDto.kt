/*
 * Bundles one tracked entity with its related claims, evidence, sources, competitor changes,
 * signals, recommendations, handoffs and explanation, plus plain-text fact, inference, hypothesis
 * and action lists, into a single serializable record.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding with kotlinx.serialization fails unless every field
 * is present in the input.
 */
@Serializable
data class OrionEntityDetailDto(
    val entity: OrionTrackedEntityDto,
    val claims: List<OrionIntelligenceClaimDto>,
    val evidence: List<OrionEvidenceItemDto>,
    val sources: List<OrionSourceDto>,
    val competitorChanges: List<OrionCompetitorChangeDto>,
    val signals: List<OrionIntelligenceSignalDto>,
    val recommendations: List<OrionStrategicRecommendationDto>,
    val handoffs: List<OrionExecutiveHandoffDto>,
    val explainWhy: OrionExplainWhyDto,
    val facts: List<String>,
    val inferences: List<String>,
    val hypotheses: List<String>,
    val recommendedActions: List<String>
)
