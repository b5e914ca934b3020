/*
 * Names the catalogue calculation methods; each constant serializes by its name, so renaming one
 * changes the wire value.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveFinancialMethod {
    INPUT_SUBTOTAL,
    INPUT_DIFFERENCE,
    GROSS_MARGIN_PERCENT,
    NET_MONTHLY_BURN,
    RUNWAY_MONTHS,
    COST_SCENARIO_RUNWAY_MONTHS,
    SIMPLE_ROI_PERCENT,
    PERCENT_CHANGE,
}
