/*
 * Holds one serializable snapshot of a tenant's revenue forecast: amounts as Long minor units in
 * one currency, defaulting to NZD, plus opportunity counts, an optional win rate, notes,
 * assumptions and evidence references.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only currency and winRatePct have defaults, so decoding succeeds without them, but any other
 * missing field fails.
 */
@Serializable
data class RhysForecastSnapshot(
    val snapshotId: String, val tenantId: String, val dataMode: RhysDataMode,
    val currency: String = "NZD",
    val verifiedContractedRevenueMinor: Long, val invoicedRevenueMinor: Long,
    val collectedRevenueMinor: Long, val committedPipelineMinor: Long,
    val weightedPipelineMinor: Long, val unweightedPipelineMinor: Long,
    val upsidePipelineMinor: Long, val atRiskRevenueMinor: Long,
    val renewalExposureMinor: Long, val openOpportunitiesCount: Int,
    val wonOpportunitiesCount: Int, val lostOpportunitiesCount: Int,
    val winRatePct: Double? = null,
    val truthfulnessNote: String,
    val assumptions: List<String>, val evidenceRefs: List<String>,
    val capturedAt: String
)
