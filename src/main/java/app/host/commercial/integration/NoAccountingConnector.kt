/*
 * Stands in for an accounting provider under the id "none": each of the four reads throws the same
 * unavailable error, and the message names only the tenant from ctx.
 */
package app.host.commercial.integration

import app.shared.domain.TenantContext

/**
 * The default when no accounting integration is configured: every read throws
 * [AccountingConnectorUnavailable] instead of returning data.
 */
class NoAccountingConnector : AccountingConnector {
    override val providerId: String = "none"

    /**
     * The expression body is a throw, so no list is ever returned and connectorAuthRef is never
     * read.
     */
    override fun accounts(ctx: TenantContext, connectorAuthRef: String): List<AccountingAccount> =
        throw AccountingConnectorUnavailable("no accounting connector configured for tenant ${ctx.tenantId}")

    override fun balances(ctx: TenantContext, connectorAuthRef: String): List<AccountingBalance> =
        throw AccountingConnectorUnavailable("no accounting connector configured for tenant ${ctx.tenantId}")

    /**
     * The period argument is ignored too, so callers get the exception rather than an empty list.
     */
    override fun transactions(ctx: TenantContext, connectorAuthRef: String, period: String): List<AccountingTransaction> =
        throw AccountingConnectorUnavailable("no accounting connector configured for tenant ${ctx.tenantId}")

    override fun sourceMetadata(ctx: TenantContext, connectorAuthRef: String): AccountingSourceMetadata =
        throw AccountingConnectorUnavailable("no accounting connector configured for tenant ${ctx.tenantId}")
}
