/*
 * Lists the outcomes of comparing computed runway against the operator development floor.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveFinancialRunwayComparison {
    BELOW_OPERATOR_DEV_FLOOR,
    DISPLAY_BOUNDARY_UNCERTAIN,
    ABOVE_OPERATOR_DEV_FLOOR,
    UNKNOWN_RUNWAY,
}
