package app.host.channel

import app.shared.domain.OutboundCommercialAction
import app.shared.domain.TenantContext

/**
 * Provider meaning "not configured": sending always fails, identity
 * verification and health checks report false, and delivery status is
 * unknown.
 */
class NoCommercialChannelProvider : CommercialMessagingProvider {
    override val providerId: String = "none"
    /**
     * The failure is returned as a result value rather than thrown, so callers take their normal
     * failure path.
     */
    override fun sendMessage(
        ctx: TenantContext, action: OutboundCommercialAction, subject: String,
        bodyText: String, bodyHtml: String?,
    ): ProviderSendResult =
        ProviderSendResult.Failed("no commercial messaging provider configured")
    /**
     * Returning false here keeps an unconfigured channel from looking usable to identity or health
     * checks.
     */
    override fun verifyIdentity(identityAddress: String): Boolean = false
    override fun getDeliveryStatus(providerMessageId: String): String = "UNKNOWN"
    override fun healthCheck(): Boolean = false
}
