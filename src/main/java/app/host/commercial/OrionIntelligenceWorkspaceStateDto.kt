/*
 * Carries one tenant's whole intelligence workspace as a single serializable snapshot: tenant and
 * data mode, briefs and metrics, and lists of sources, evidence, tracked entities, claims,
 * contradictions, signals, recommendations and handoffs.
 */
package app.host.commercial

import app.host.executive.OrionOperatingContract
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is missing. Seven lists share
 * OrionTrackedEntityDto, so only the field holding an entry says whether it is a market,
 * competitor, pricing benchmark, ICP profile, technology, regulation or economic signal.
 */
@Serializable
data class OrionIntelligenceWorkspaceStateDto(
    val tenantId: String,
    val dataMode: OrionDataMode,
    val generatedAt: String,
    val operatingContract: OrionOperatingContract,
    val overview: OrionOverviewMetricsDto,
    val scorecard: OrionScorecardDto,
    val dailyBrief: OrionExecutiveBriefDto,
    val eclCommercialBrief: OrionEclCommercialIntelligenceBriefDto,
    val sources: List<OrionSourceDto>,
    val evidence: List<OrionEvidenceItemDto>,
    val markets: List<OrionTrackedEntityDto>,
    val competitors: List<OrionTrackedEntityDto>,
    val competitorChanges: List<OrionCompetitorChangeDto>,
    val pricingBenchmarks: List<OrionTrackedEntityDto>,
    val icpProfiles: List<OrionTrackedEntityDto>,
    val technologies: List<OrionTrackedEntityDto>,
    val regulations: List<OrionTrackedEntityDto>,
    val economicSignals: List<OrionTrackedEntityDto>,
    val claims: List<OrionIntelligenceClaimDto>,
    val contradictions: List<OrionContradictionAuditItemDto>,
    val signals: List<OrionIntelligenceSignalDto>,
    val recommendations: List<OrionStrategicRecommendationDto>,
    val handoffs: List<OrionExecutiveHandoffDto>,
    val observability: OrionExecutiveObservabilityDto,
)
