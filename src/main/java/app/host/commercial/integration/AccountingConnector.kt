/*
 * Contract that each accounting provider implements, identified by providerId. Every read takes
 * the tenant context plus a connector auth reference string.
 */
package app.host.commercial.integration

import app.shared.domain.TenantContext

/** Tenant-scoped read surface for accounting connectors. */
interface AccountingConnector {
    val providerId: String

    fun accounts(ctx: TenantContext, connectorAuthRef: String): List<AccountingAccount>

    fun balances(ctx: TenantContext, connectorAuthRef: String): List<AccountingBalance>

    /**
     * period is passed through as a plain String, with no format enforced here.
     */
    fun transactions(ctx: TenantContext, connectorAuthRef: String, period: String): List<AccountingTransaction>

    fun sourceMetadata(ctx: TenantContext, connectorAuthRef: String): AccountingSourceMetadata
}
