package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Mailbox connection settings for a commercial identity; the secret itself is never stored here. */
@Serializable
data class ChannelConnectionConfig(
    val connectionConfigId: String,
    val identityId: String,
    val providerType: String,
    val senderAddress: String,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpTransport: MailTransport,
    val imapHost: String,
    val imapPort: Int,
    val imapTransport: MailTransport,
    val secretRefRedacted: String,
    val fromDisplay: String,
    val createdAt: Instant,
    val updatedAt: Instant? = null,
    val traceId: String,
) {
    // Names the provider and the repository read.
    val configId: String get() = connectionConfigId
    /**
     * Alias of providerType; getter only, so not serialized.
     */
    val provider: String get() = providerType
    /**
     * senderAddress doubles as the mailbox address; there is no separate field.
     */
    val mailboxAddress: String get() = senderAddress
    /**
     * Alias of fromDisplay; getter only, so not serialized.
     */
    val fromDisplayName: String get() = fromDisplay
}
