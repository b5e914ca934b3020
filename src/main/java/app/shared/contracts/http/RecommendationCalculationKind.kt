/*
 * Calculation kinds shared by calculation requests and result receipts, serialized by constant
 * name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationCalculationKind {
    INPUT_SUBTOTAL,
    DIFFERENCE,
    GROSS_MARGIN_PERCENT,
    NET_MONTHLY_BURN,
    RUNWAY_MONTHS,
    SCENARIO_RUNWAY_MONTHS,
    PERCENTAGE,
}
