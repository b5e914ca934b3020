/*
 * Holds one scenario's serializable snapshot, grouping identity and preset flags, applied
 * adjustments, first- and twelfth-month figures, runway and break-even results, differences from a
 * baseline, and a twelve-month cash-flow forecast.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs the nested adjustments and forecast-month types to be
 * serializable too, and the nullable fields default to null, so input may omit them.
 */
@Serializable
data class CalderScenarioDto(
    val scenarioId: String,
    val tenantId: String,
    val presetType: String,
    val name: String,
    val description: String,
    val isSystemPreset: Boolean,
    val adjustments: CalderScenarioAdjustmentsDto,
    val monthlyRevenueMonth1: Double,
    val monthlyRevenueMonth12: Double,
    val grossMarginPct: Double,
    val monthlyTotalSpendMonth1: Double,
    val monthlyNetBurnMonth1: Double,
    val runwayMonthsLinear: Double? = null,
    val runwayMonthsCompounded: Int? = null,
    val breakEvenPeriod: String? = null,
    val endingCash12m: Double,
    val meetsTargetRunway: Boolean,
    val deltaVsBaselineRunwayMonths: Double? = null,
    val deltaVsBaselineEndingCash12m: Double,
    val deltaVsBaselineBreakEven: String,
    val forecast12m: List<CalderPortalService.CalderCashFlowMonthDto>,
    val assumptionsSummary: List<String>,
    val updatedAt: String
)
