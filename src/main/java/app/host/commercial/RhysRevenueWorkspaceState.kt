/*
 * Bundles one tenant's revenue workspace into a single immutable snapshot, combining its data mode
 * and guarantee text, a count of excluded synthetic records, its pipeline lists, and its forecast,
 * funnel and observability figures.
 */
package app.host.commercial

import app.host.executive.RhysOperatingContract
import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates a serializer here, so every property type must itself
 * be serializable, and since no property has a default, decoding fails if any field is missing.
 */
@Serializable
data class RhysRevenueWorkspaceState(
    val tenantId: String,
    val dataMode: RhysDataMode,
    val liveDataGuarantee: String,
    val excludedSyntheticRecordsCount: Int,
    val operatingContract: RhysOperatingContract,
    val offerCatalogue: List<RhysCommercialOfferDefinition>,
    val eclGroupBrief: RhysEclGroupCommercialReadinessBrief,
    val accounts: List<RhysCommercialAccount>,
    val contacts: List<RhysStakeholderContact>,
    val leads: List<RhysInboundLead>,
    val opportunities: List<RhysOpportunity>,
    val stageHistory: List<RhysStageTransitionRecord>,
    val proposals: List<RhysProposal>,
    val signals: List<RhysRevenueSignal>,
    val nextBestActions: List<RhysNextBestAction>,
    val forecast: RhysForecastSnapshot,
    val conversionFunnel: List<RhysConversionStageSummary>,
    val observability: RhysExecutiveObservability,
    val updatedAt: String,
)
