package app.host.channel

import app.shared.domain.OutboundCommercialAction
import app.shared.domain.TenantContext

import java.io.File

/**
 * Loopback "test fixture" provider.  It writes the outgoing message as a
 * `.eml` file into an outbox directory (never touching a real mail
 * server) and reports it as sent with a synthetic provider message id.
 * This lets the send path be exercised end-to-end without sending real
 * email.
 */
class LoopbackChannelProvider(private val outboxDir: File) : CommercialMessagingProvider {
    override val providerId: String = "loopback-test-fixture"
    override fun sendMessage(
        ctx: TenantContext, action: OutboundCommercialAction, subject: String,
        bodyText: String, bodyHtml: String?,
    ): ProviderSendResult {
        // The directory is created on each send, so a deleted outbox is recreated.
        outboxDir.mkdirs()
        // The id comes from the action id, so resending the same action overwrites its earlier
        // file.
        val messageId = "loopback-${action.actionId}"
        File(outboxDir, "$messageId.eml").writeText(
            buildString {
                appendLine("Subject: $subject")
                appendLine("To: ${action.recipient}")
                appendLine("MIME-Version: 1.0")
                // With HTML the type claims multipart/alternative but no MIME boundary is written;
                // the parts are split by a plain "--HTML--" line.
                appendLine("Content-Type: ${if (bodyHtml != null) "multipart/alternative" else "text/plain; charset=UTF-8"}")
                appendLine()
                append(bodyText)
                if (bodyHtml != null) { appendLine(); appendLine("--HTML--"); append(bodyHtml) }
            }
        )
        // The thread id is also derived from the action id, so it stays stable across resends.
        return ProviderSendResult.Sent(messageId, "thread-${action.actionId}")
    }
    /**
     * Every identity is accepted and every message is reported as delivered.
     */
    override fun verifyIdentity(identityAddress: String): Boolean = true
    override fun getDeliveryStatus(providerMessageId: String): String = "DELIVERED"
    override fun healthCheck(): Boolean = true
}
