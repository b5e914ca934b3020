/*
 * Serializable snapshot of the company at one generated time: per-executive objective rows, the
 * commercial, growth, community, brand and finance summaries, and the founder decision queue.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CompanyOperatingViewDto(
    val generatedAtIso: String,
    val strategicObjectives: List<OperatingViewExecutiveRowDto>,
    val commercialSummary: OperatingViewCommercialSummaryDto,
    val growthSummary: OperatingViewGrowthSummaryDto,
    val communitySummary: OperatingViewCommunitySummaryDto,
    val brandSummary: OperatingViewBrandSummaryDto,
    val financeSummary: OperatingViewFinanceSummaryDto,
    val founderDecisionQueue: List<OperatingViewFounderDecisionItemDto>,
)
