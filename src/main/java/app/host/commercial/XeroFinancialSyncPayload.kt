/*
 * Groups the raw JSON report strings and bank-transaction pages from one financial sync.
 */
package app.host.commercial

/**
 * If not set, bank transactions count as succeeded with no warnings.
 */
data class XeroFinancialSyncPayload(
    val accountsJson: String,
    val trialBalanceJson: String,
    val profitAndLossJson: String,
    val balanceSheetJson: String,
    val bankTransactionPagesJson: List<String>,
    val pagesFetched: Int,
    val bankTransactionsSucceeded: Boolean = true,
    val partialFailureWarnings: List<String> = emptyList()
)
