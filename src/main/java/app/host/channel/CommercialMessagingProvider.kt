/*
 * Declares what an outbound commercial channel must offer: address verification, tenant-scoped
 * sending with a text body and an optional HTML body, delivery status lookup by provider message
 * id, and a health check.
 */
package app.host.channel

import app.shared.domain.OutboundCommercialAction
import app.shared.domain.TenantContext

/**
 * Outbound commercial channel adapter.
 */
interface CommercialMessagingProvider {
    val providerId: String
    fun verifyIdentity(identityAddress: String): Boolean
    fun sendMessage(
        ctx: TenantContext,
        action: OutboundCommercialAction,
        subject: String,
        bodyText: String,
        bodyHtml: String? = null,
    ): ProviderSendResult
    fun getDeliveryStatus(providerMessageId: String): String
    fun healthCheck(): Boolean
}
