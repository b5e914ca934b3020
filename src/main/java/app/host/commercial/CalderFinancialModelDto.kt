/*
 * Bundles one financial model snapshot (monthly ledger periods, actual-versus-forecast rows,
 * working-capital summary, cash figures and warning lists) for kotlinx serialization.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only the two cash figures default to null and may be missing on decoding; every other property
 * is required.
 */
@Serializable
data class CalderFinancialModelDto(
    val primaryBasis: String,
    val asOfPeriod: String,
    val currency: String,
    val monthlyPeriods: List<CalderMonthlyLedgerPeriodDto>,
    val actualVsForecast: List<CalderActualVsForecastRowDto>,
    val workingCapital: CalderWorkingCapitalSummaryDto,
    val openingCashCurrentPeriod: Double? = null,
    val closingCashCurrentPeriod: Double? = null,
    val cashVerifiedFromLedger: Boolean,
    val cashReconciliationNotice: String,
    val missingDataWarnings: List<String>,
    val explicitAssumptions: List<String>,
    val dataQualityWarnings: List<String>,
)
