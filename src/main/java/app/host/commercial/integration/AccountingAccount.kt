/*
 * Serializable record of one ledger account; only code is optional and defaults to null.
 */
package app.host.commercial.integration

import kotlinx.serialization.Serializable

@Serializable
data class AccountingAccount(
    val accountId: String,
    val code: String? = null,
    val name: String,
    val type: String,
    val currency: String
)
