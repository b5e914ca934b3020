/*
 * Holds one tenant's growth workspace as a single immutable, serializable snapshot: strategy text,
 * segments, campaigns, funnel, experiments, economics, memory and spend records. Changes are made
 * by building a new instance, for example with copy().
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, properties that have defaults may be missing and take those defaults. The others,
 * such as tenantId, campaigns, spendLedger and updatedAt, must be present or decoding fails.
 * Nothing here checks that activeRealExperimentId matches an entry in experiments.
 */
@Serializable
data class AriaWorkspaceState(
    val tenantId: String,
    val isCorporateColterTenant: Boolean,
    val identity: AriaExecutiveIdentityState = AriaExecutiveIdentityState(),
    val companyIntelligence: AriaCompanyIntelligence? = null,
    val growthStrategyHeadline: String,
    val growthStrategySummary: String,
    val northStarMetric: String,
    val icpSegments: List<AriaIcpSegment>,
    val opportunities: List<AriaGrowthOpportunity> = emptyList(),
    val campaigns: List<AriaAcquisitionCampaign>,
    val conversionFunnel: AriaConversionFunnelSnapshot,
    val landingPageRecommendations: List<AriaLandingPageRecommendation>,
    val experiments: List<AriaCampaignExperiment>,
    val activeRealExperimentId: String? = null,
    val growthEconomics: AriaGrowthEconomicsModel? = null,
    val executiveCommissions: List<AriaExecutiveCommissionRecord> = emptyList(),
    val growthPlan: AriaGrowthPlan? = null,
    val memoryLedger: List<AriaMemoryLearningEntry> = emptyList(),
    val canonicalMemoryAnswers: List<AriaMemoryQueryAnswer> = emptyList(),
    val founderControls: AriaFounderControlPolicy? = null,
    val spendLedger: List<AriaSpendLedgerEntry>,
    val roiSummary: AriaRoiSummary,
    val updatedAt: String,
)
