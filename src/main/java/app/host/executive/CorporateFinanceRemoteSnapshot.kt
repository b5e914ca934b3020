/*
 * Holds two optional JSON strings; either one may be null on its own.
 */
package app.host.executive

data class CorporateFinanceRemoteSnapshot(
    val financialControlCentreJson: String?,
    val issuedInvoicesJson: String?,
)
