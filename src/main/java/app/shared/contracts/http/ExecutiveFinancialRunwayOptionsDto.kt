package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Independent constant-rate alternatives for an operator runway criterion; amounts are plain decimal strings. */
@Serializable
data class ExecutiveFinancialRunwayOptionsDto(
    val methodId: String = "RUNWAY_CRITERION_INDEPENDENT_ALTERNATIVES",
    val currency: String?,
    val available: Boolean,
    val criterionMonths: String,
    val currentMonthlyCosts: String? = null,
    val currentMonthlyRevenue: String? = null,
    val maximumMonthlyCosts: String? = null,
    val minimumMonthlyRevenue: String? = null,
    val minimumRequiredCash: String? = null,
    val additionalCashNeeded: String? = null,
    val unavailableReasons: List<String> = emptyList(),
    val assumptions: String,
    val limitations: List<String> = emptyList(),
) {
    /** The assumptions text states the formulas used, so it doubles as the calculation explanation. */
    val calculationExplanation: String get() = assumptions
}
