/*
 * Bundles the record counts of one sync run into a value that kotlinx.serialization can encode and
 * decode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to zero, except pagesFetched, which defaults to one.
 */
@Serializable
data class CalderXeroSyncCountsDto(
    val chartOfAccountsCount: Int = 0,
    val trialBalanceRowCount: Int = 0,
    val profitAndLossRowCount: Int = 0,
    val balanceSheetRowCount: Int = 0,
    val bankTransactionCount: Int = 0,
    val cashAccountCount: Int = 0,
    val totalFetchedRecords: Int = 0,
    val importedRecords: Int = 0,
    val deduplicatedRecords: Int = 0,
    val csvOverlapSkippedRecords: Int = 0,
    val pagesFetched: Int = 1,
)
