/*
 * Serializable ledger transaction record; amount, currency and date stay strings, and
 * sourceReference defaults to null.
 */
package app.host.commercial.integration

import kotlinx.serialization.Serializable

@Serializable
data class AccountingTransaction(
    val transactionId: String,
    val accountId: String,
    val amount: String,
    val currency: String,
    val date: String,
    val description: String,
    val sourceReference: String? = null,
)
