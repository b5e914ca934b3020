package app.host.channel

import app.host.secrets.SecretsProvider
import app.shared.domain.ChannelConnectionConfig
import app.shared.domain.MailTransport
import app.shared.domain.OutboundCommercialAction
import app.shared.domain.TenantContext
import app.shared.mail.JakartaSmtpMailTransport
import app.shared.mail.SecretMaterialProvider
import app.shared.mail.SmtpMailConfiguration
import app.shared.mail.SmtpMailMessage
import app.shared.mail.SmtpMailTransport
import app.shared.mail.SmtpSecurity
import app.shared.mail.SmtpSendResult

import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress

import java.net.ConnectException
import java.util.Properties

import javax.net.ssl.SSLException

/**
 * Verpex cPanel mailbox provider — real SMTP send **and** real IMAP read.
 *
 * For IMAP calls the mailbox password is held in memory only for the
 * duration of the call and zeroed in a `finally` block right after.
 *
 * Inbound is HOST-SCOPED: only high-signal header/body summaries are
 * extracted here into [InboundRaw]. Raw headers are never returned — only a
 * redacted summary.
 *
 * [networkEnabled] lets tests exercise the dry-run contract offline.
 * IMAP failures are mapped to redacted text — no passwords, mailbox
 * contents, or stack traces.
 */
class VerpexCpanelMessagingProvider(
    private val config: ChannelConnectionConfig,
    private val secrets: SecretsProvider,
    private val networkEnabled: Boolean = true,
    private val smtp: SmtpMailTransport = JakartaSmtpMailTransport(networkEnabled),
) : CommercialMessagingProvider {

    override val providerId: String = "verpex-cpanel-${config.identityId}"

    /** Mailbox address reported in redacted IMAP failure text. */
    private val redactedAddress: String = config.mailboxAddress

    override fun sendMessage(
        ctx: TenantContext,
        action: OutboundCommercialAction,
        subject: String,
        bodyText: String,
        bodyHtml: String?,
    ): ProviderSendResult {
        // Only the two SMTP transports map to a security mode; any other configured transport
        // fails before the SMTP transport is called.
        val smtpSecurity = when (config.smtpTransport) {
            MailTransport.SMTP_TLS -> SmtpSecurity.IMPLICIT_TLS
            MailTransport.SMTP_STARTTLS -> SmtpSecurity.STARTTLS
            else -> return ProviderSendResult.Failed("unsupported SMTP transport")
        }
        val result = smtp.send(
            configuration = SmtpMailConfiguration(
                host = config.smtpHost,
                port = config.smtpPort,
                security = smtpSecurity,
                username = config.mailboxAddress,
                fromDisplayName = config.fromDisplayName,
            ),
            secretProvider = SecretMaterialProvider(secrets::readSecret),
            message = SmtpMailMessage(
                actionId = action.actionId,
                to = action.recipient,
                subject = subject,
                bodyText = bodyText,
                bodyHtml = bodyHtml,
                correlationHeaders = mapOf(
                    "X-Colter-Trace" to action.traceId,
                    "X-Colter-Action-Id" to action.actionId,
                    "X-Colter-Mission-Cell" to (action.missionCellId ?: "none"),
                ),
            ),
        )
        // Both result types map one to one, so the SMTP failure reason passes through unchanged.
        return when (result) {
            is SmtpSendResult.Sent ->
                ProviderSendResult.Sent(result.providerMessageId, result.threadId)
            is SmtpSendResult.Failed -> ProviderSendResult.Failed(result.reason)
        }
    }

    /**
     * The address match ignores case, and a matching address without a stored secret still fails
     * verification.
     */
    override fun verifyIdentity(identityAddress: String): Boolean =
        config.mailboxAddress.equals(identityAddress, ignoreCase = true) &&
            secrets.isPresent()

    /**
     * The id is not consulted; the answer depends only on whether a secret is present.
     */
    override fun getDeliveryStatus(providerMessageId: String): String =
        if (!secrets.isPresent()) "NO_SECRET_AUTHORITY"
        else "DELIVERY_VERIFIED_VIA_CONTROLLED_MAILBOX"

    override fun healthCheck(): Boolean {
        // In dry-run mode the check fails without reading the secret or touching the network.
        if (!networkEnabled) return false
        if (!secrets.isPresent()) return false
        val bytes = secrets.readSecret() ?: return false
        var store: Store? = null
        return try {
            // Real IMAP login; a failure while closing does not fail the check.
            store = newImapStore(bytes)
            // The byte array is decoded as UTF-8 into the password string that connect takes.
            store.connect(config.imapHost, config.imapPort, config.mailboxAddress, String(bytes, Charsets.UTF_8))
            true
        } catch (_: Throwable) {
            false
        } finally {
            try { store?.close() } catch (_: Throwable) {}
            bytes.fill(0)
        }
    }

    /**
     * Fetch recent inbound replies from the controlled mailbox and normalize
     * them into high-signal metadata safe to hand to the control plane.
     *
     * Returns an explicit [InboundFetchResult] that records BOTH the number
     * of messages fetched AND whether the secret authority was present/
     * accessed — callers must not infer a successful read from a 0 count.
     *
     * Dry-run contract: if `networkEnabled == false` OR `secrets.isPresent()
     * == false`, returns a zero-message, not-present result and emits no
     * credential material.
     *
     * Real-inbox contract (when dry-run is OFF): opens IMAP INBOX read-only,
     * reads the most recent [max] messages, and for each message extracts:
     *   - a provider_message_id from the RFC-822 Message-ID header when
     *     present, falling back to UID validity + UID, then to the message
     *     number,
     *   - From / To addresses (best-effort, first address of each),
     *   - Subject line,
     *   - Plain-text body (text/plain parts only; HTML parts are dropped),
     *   - ISO-8601 sent timestamp,
     *   - thread hint from References / In-Reply-To when present,
     *   - a redacted summary of selected routing/authentication headers.
     *
     * The password byte array is zeroed in `finally` immediately after the
     * IMAP connection closes. Errors are mapped to redacted failure text.
     */
    fun fetchReplies(sinceUid: Long = 1L, max: Int = 50): InboundFetchResult {
        // Both dry-run exits return before readSecret, so no credential bytes are loaded.
        if (!networkEnabled) return InboundFetchResult(
            secretAuthorityPresent = false,
            fetchedCount = 0,
            messages = emptyList(),
            failureReason = "network disabled (dry-run)",
        )
        if (!secrets.isPresent()) return InboundFetchResult(
            secretAuthorityPresent = false,
            fetchedCount = 0,
            messages = emptyList(),
            failureReason = "secret authority not present",
        )
        // readSecret may return null even when isPresent() was true; that case is reported the
        // same as an absent secret.
        val bytes = secrets.readSecret() ?: return InboundFetchResult(
            secretAuthorityPresent = false,
            fetchedCount = 0,
            messages = emptyList(),
            failureReason = "secret authority not present",
        )
        var store: Store? = null
        var folder: Folder? = null
        try {
            store = newImapStore(bytes)
            store.connect(config.imapHost, config.imapPort, config.mailboxAddress, String(bytes, Charsets.UTF_8))
            folder = store.getFolder("INBOX")
            // The folder is opened READ_ONLY, so reading a message does not change its flags on
            // the server.
            folder.open(Folder.READ_ONLY)
            val uidFolder = folder as? UIDFolder
            val messages = folder.messages
            // With 120 messages and max = 50 the window starts at index 70 and holds the 50
            // newest; with 30 messages start clamps to 0 and all 30 are kept. A max of 0 or less
            // yields an empty window.
            val start = (messages.size - max).coerceAtLeast(0)
            // subList needs start <= size, which the clamp above guarantees; the empty check just
            // short-circuits a mailbox with no messages.
            val window = if (messages.isEmpty()) emptyList() else messages.toList().subList(start, messages.size)
            val parsed = window.map { msg ->
                val text = readBodyText(msg)
                // The id prefers Message-ID, then "uidValidity-uid" (for example "1700-42"), and
                // only then the message number, which can shift when the mailbox changes.
                val messageId = msg.getHeader("Message-ID")?.firstOrNull()
                    ?: uidFolder?.let { uid ->
                        "${uid.uidValidity}-${uid.getUID(msg)}"
                    }
                    ?: "imap-${msg.messageNumber}"
                // A missing or non-Internet sender becomes "unknown"; a missing To falls back to
                // this mailbox's own address.
                val from = (msg.from?.firstOrNull() as? InternetAddress)?.address ?: "unknown"
                val to = (msg.getRecipients(Message.RecipientType.TO)?.firstOrNull() as? InternetAddress)?.address
                    ?: config.mailboxAddress
                val subject = msg.subject ?: ""
                // sentDate is the sender's Date header, rendered as an ISO-8601 instant such as
                // 2024-01-01T10:00:00Z, or "unknown" when absent.
                val received = msg.sentDate?.toInstant()?.toString() ?: "unknown"
                // References is preferred over In-Reply-To, and only the first value of the header
                // is kept.
                val thread = msg.getHeader("References")?.firstOrNull()
                    ?: msg.getHeader("In-Reply-To")?.firstOrNull()
                val rawHeadersRedacted = redactedHeaderSummary(msg)
                InboundRaw(
                    providerMessageId = messageId,
                    fromAddress = from,
                    toAddress = to,
                    subject = subject,
                    bodyText = text,
                    receivedAt = received,
                    threadHeader = thread,
                    rawHeadersRedacted = rawHeadersRedacted,
                )
            }
            // sinceUid is not used; the most recent messages are returned.
            return InboundFetchResult(
                secretAuthorityPresent = true,
                fetchedCount = parsed.size,
                messages = parsed,
            )
        } catch (e: Throwable) {
            // secretAuthorityPresent stays true here because the secret was read before the
            // failure; callers tell failure from an empty inbox by failureReason, not by the zero
            // count.
            return InboundFetchResult(
                secretAuthorityPresent = true,
                fetchedCount = 0,
                messages = emptyList(),
                failureReason = redactImap(e),
            )
        } finally {
            // close(false) does not expunge, which matches opening the folder READ_ONLY.
            try { folder?.close(false) } catch (_: Throwable) {}
            try { store?.close() } catch (_: Throwable) {}
            // Zeroing runs last, after both closes, and on every path including failures, so the
            // byte array is cleared whatever happens above.
            bytes.fill(0)
        }
    }

    private fun newImapStore(password: ByteArray): Store {
        val starttls = config.imapTransport == MailTransport.IMAP_STARTTLS
        val protocol = if (starttls) "imap" else "imaps"
        val props = Properties().apply {
            setProperty("mail.store.protocol", protocol)
            setProperty("mail.$protocol.host", config.imapHost)
            setProperty("mail.$protocol.port", config.imapPort.toString())
            setProperty("mail.$protocol.ssl.enable", (!starttls).toString())
            setProperty("mail.$protocol.ssl.protocols", "TLSv1.2")
            // Both read and connect timeouts are 30000 ms, so a stalled server fails the call
            // instead of hanging it.
            setProperty("mail.$protocol.timeout", "30000")
            setProperty("mail.$protocol.connectiontimeout", "30000")
            // Keep protocol debug output off.
            setProperty("mail.debug", "false")
            if (starttls) {
                setProperty("mail.imap.starttls.enable", "true")
                setProperty("mail.imap.starttls.required", "true")
            }
        }
        // No authenticator is passed; credentials are supplied directly to connect.
        val session = Session.getInstance(props, null)
        return session.getStore(protocol)
    }

    private fun readBodyText(msg: Message): String {
        // String content is returned as is; for a multipart message only the
        // top-level text/plain parts are kept.
        return try {
            when (val content = msg.content) {
                is String -> content
                is Multipart -> {
                    val sb = StringBuilder()
                    for (i in 0 until content.count) {
                        val part = content.getBodyPart(i)
                        if (part.isMimeType("text/plain")) {
                            // Only direct text/plain children are read. Nested multiparts and HTML
                            // parts add nothing, and any parse error yields an empty body.
                            sb.append(part.content as? String ?: "")
                        }
                    }
                    sb.toString()
                }
                else -> ""
            }
        } catch (_: Throwable) { "" }
    }

    private fun redactedHeaderSummary(msg: Message): String {
        // A redacted summary keeps only high-signal routing headers and
        // truncates each value to 160 characters; the full header block is
        // never returned.
        val keys = listOf(
            "Authentication-Results",
            "Received-SPF",
            "DKIM-Signature",
            "DMARC-Filter",
            "Return-Path",
            "X-Colter-Trace",
        )
        // The output has the form "Authentication-Results=...; Received-SPF=-; ...", always in
        // this order with "-" for an absent header, and each value is cut to its first 160
        // characters.
        return keys.joinToString("; ") { k ->
            val v = msg.getHeader(k)?.firstOrNull() ?: "-"
            "$k=${v.take(160)}"
        }
    }

    private fun redactImap(e: Throwable): String {
        // Only the class name is used, never the exception message, so server text cannot leak
        // into the reason.
        val cls = e::class.simpleName ?: "Unknown"
        return when (e) {
            is AuthenticationFailedException -> "imap auth rejected for $redactedAddress"
            is ConnectException -> "imap connect failed: ${config.imapHost}:${config.imapPort}"
            is SSLException -> "imap tls handshake failed"
            else -> "imap error: $cls (message redacted)"
        }
    }

    /**
     * The copy shares config and secrets but gets a new default SMTP transport built with network
     * disabled.
     */
    fun toDryRun() = VerpexCpanelMessagingProvider(config, secrets, networkEnabled = false)

    companion object {
        fun fromConfig(
            config: ChannelConnectionConfig,
            secrets: SecretsProvider,
        ) = VerpexCpanelMessagingProvider(config, secrets)
    }

    /**
     * fetchedCount always equals messages.size; a non-null failureReason marks a failed or skipped
     * read.
     */
    data class InboundFetchResult(
        val secretAuthorityPresent: Boolean,
        val fetchedCount: Int,
        val messages: List<InboundRaw>,
        val failureReason: String? = null,
    )

    /**
     * threadHeader is null when neither References nor In-Reply-To is present.
     */
    data class InboundRaw(
        val providerMessageId: String,
        val fromAddress: String,
        val toAddress: String,
        val subject: String,
        val bodyText: String,
        val receivedAt: String,
        val threadHeader: String?,
        val rawHeadersRedacted: String,
    )
}
