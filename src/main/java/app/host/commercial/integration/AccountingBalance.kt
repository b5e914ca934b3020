/*
 * Serializable balance for one account, with the amount kept as a String and timestamped by asAt.
 */
package app.host.commercial.integration

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AccountingBalance(
    val accountId: String,
    val balance: String,
    val currency: String,
    val asAt: Instant
)
