package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Aggregated pipeline metrics.
 *
 * Monetary fields use [currency] (default NZD). Discovery leads without a
 * committed value are counted separately.
 */
@Serializable
data class RhysPipelineIntelligenceReport(
    val totalOpportunities: Int,
    val activeOpportunitiesCount: Int,
    val evidencedValueOpportunitiesCount: Int,
    val unpricedDiscoveryOpportunitiesCount: Int,
    val totalEvidencedPipelineMinor: Long,
    val totalWeightedPipelineMinor: Long?,
    val currency: String = "NZD",
    val byStage: List<RhysStagePipelineBucket>,
    val byOffer: List<RhysOfferPipelineBucket>,
    val byRegion: List<RhysRegionPipelineBucket>,
    val stalledOpportunityIds: List<String>,
    val overdueActionOpportunityIds: List<String>,
    val stageConversionSummary: Map<String, String>,
    val winCount: Int,
    val lossCount: Int,
    val disqualifiedCount: Int,
    val deferredCount: Int,
    val averageSalesCycleDays: Int?,
    val averageSalesCycleNote: String,
    val topCommercialRisks: List<String>,
    val generatedAt: String,
)
