/*
 * Lists the four objectives a financial decision request or plan can target.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveFinancialObjective { RUNWAY_BUFFER, HIRING_COMMITMENT, PRICING_REVIEW, BUDGET_RECONCILIATION }
