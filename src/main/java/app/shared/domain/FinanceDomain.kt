/*
 * Serializable enum of nine finance areas, from cash to runway and systems.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FinanceDomain { CASH, REVENUE, RECEIVABLES, PAYABLES, EXPENSES, DIRECT_COSTS, BUDGETS, RUNWAY, SYSTEMS }
