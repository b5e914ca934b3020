/*
 * Holds a board pack's summary figures, sections, warnings and data-source details as one
 * kotlinx-serializable value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields without defaults, such as sections, must be present when decoding; the others may be left
 * out, and then runwayMonths and breakEvenPeriod become null, dataSourceIndicator becomes the
 * manual or CSV ledger label, and xeroConnected becomes false.
 */
@Serializable
data class CalderBoardPackSummaryDto(
    val packId: String,
    val tenantId: String,
    val title: String,
    val reportingPeriod: String,
    val currency: String,
    val companyName: String,
    val generatedAt: String,
    val generatedByAccountId: String,
    val healthStatus: String,
    val closingCash: Double,
    val totalMonthlyRevenue: Double,
    val grossMarginPct: Double,
    val netMonthlyBurn: Double,
    val runwayMonths: Double? = null,
    val breakEvenPeriod: String? = null,
    val sections: List<CalderBoardPackSectionDto>,
    val dataQualityWarnings: List<String>,
    val knowledgeCitations: List<String>,
    val dataSourceIndicator: String = "Manual / CSV Financial Ledger",
    val xeroConnected: Boolean = false,
    val xeroOrganisationName: String? = null,
    val xeroOrganisationId: String? = null,
    val latestCompletedSyncAt: String? = null,
    val priorReportingPeriod: String? = null,
    val changesSincePriorPeriod: List<String> = emptyList(),
    val actualVsForecastVarianceSummary: String = ""
)
