/*
 * Serializable record of one opportunity's operating loop: stage state summaries, next action,
 * memory entry count and forecast category, stamped with a verification time.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Constructors and decoders may omit externalContactedWithoutAuthority and loopStatus; they then
 * default to false and PROVEN.
 */
@Serializable
data class RhysOpportunityOperatingLoopProof(
    val opportunityId: String,
    val organisationName: String,
    val ingestState: String,
    val qualifyState: String,
    val discoveryStateSummary: String,
    val commercialStateSummary: String,
    val nextAction: String,
    val pipelineUpdateSummary: String,
    val memoryEntryCount: Int,
    val forecastClassification: RhysForecastCategory,
    val externalContactedWithoutAuthority: Boolean = false,
    val loopStatus: String = "PROVEN",
    val verifiedAt: String
)
