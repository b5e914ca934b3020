/*
 * Defines five serializable import format constants, each named for a kind of financial source.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class CalderImportFormat {
  GENERAL_CSV,
  XERO_TRIAL_BALANCE,
  CASH_LEDGER,
  REVENUE_EXPENSE_CSV,
  MANUAL_ADJUSTMENT,
}
