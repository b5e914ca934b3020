/*
 * Submits one message over SMTP using Jakarta Mail. send first applies the dry-run and
 * missing-secret checks. It then builds a MIME message, connects with host, port, username and the
 * secret as password, and returns Sent with the Message-ID. Any Exception inside the try becomes
 * Failed with text from redact. The finally block closes the transport and zeroes the secret bytes
 * whatever the outcome. An exception thrown by readSecret itself happens before the try and is not
 * converted.
 */
package app.shared.mail

import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.net.ConnectException
import java.util.Properties
import javax.net.ssl.SSLException

/**
 * SMTP submission through Jakarta Mail. With [networkEnabled] false nothing is read or sent
 * (dry run). The password is held only for the call and zeroed afterwards; failures are reported
 * as redacted text.
 */
class JakartaSmtpMailTransport(private val networkEnabled: Boolean = true) : SmtpMailTransport {

    override fun send(
        configuration: SmtpMailConfiguration,
        secretProvider: SecretMaterialProvider,
        message: SmtpMailMessage,
    ): SmtpSendResult {
        // Returns before readSecret, so the provider is never consulted in dry run.
        if (!networkEnabled) return SmtpSendResult.Failed("network disabled (dry-run)")
        val secret = secretProvider.readSecret()
        // This returns before the try, so neither the transport cleanup nor the zeroing is needed
        // or run.
        if (secret == null || secret.isEmpty()) return SmtpSendResult.Failed("secret authority not present")
        // Declared outside the try so finally can close it. It stays null if building the message
        // fails first.
        var transport: Transport? = null
        return try {
            // No authenticator is registered; credentials are passed explicitly to connect below.
            val session = Session.getInstance(properties(configuration), null)
            val mime = MimeMessage(session)
            // The login username doubles as the From address. A null display name gives a bare
            // address.
            mime.setFrom(InternetAddress(configuration.username, configuration.fromDisplayName, Charsets.UTF_8.name()))
            // Strict parsing accepts a comma-separated list. A malformed address throws inside the
            // try and surfaces as a redacted Failed result.
            mime.setRecipients(Message.RecipientType.TO, InternetAddress.parse(message.to, true))
            mime.setSubject(message.subject, Charsets.UTF_8.name())
            val html = message.bodyHtml
            if (html == null) {
                mime.setText(message.bodyText, Charsets.UTF_8.name())
            } else {
                // The plain part is added before the HTML part, following MIME alternative
                // ordering, so clients that can render HTML show the later part.
                val alternative = MimeMultipart("alternative")
                alternative.addBodyPart(MimeBodyPart().apply { setText(message.bodyText, Charsets.UTF_8.name()) })
                alternative.addBodyPart(MimeBodyPart().apply { setContent(html, "text/html; charset=UTF-8") })
                mime.setContent(alternative)
            }
            // Set before saveChanges so the headers are part of what is sent. setHeader replaces
            // any existing header of the same name.
            message.correlationHeaders.forEach { (name, value) -> mime.setHeader(name, value) }
            // saveChanges assigns the Message-ID, which replies later reference as their thread.
            mime.saveChanges()
            // Falls back to "smtp-" plus the action id when no Message-ID is present. The same
            // value becomes both ids of Sent.
            val messageId = mime.messageID ?: "smtp-${message.actionId}"
            transport = session.getTransport("smtp")
            // The secret bytes are decoded as UTF-8 into the password string.
            transport.connect(configuration.host, configuration.port, configuration.username, String(secret, Charsets.UTF_8))
            // The recipients are exactly the TO list parsed above.
            transport.sendMessage(mime, mime.allRecipients)
            SmtpSendResult.Sent(messageId, messageId)
        } catch (e: Exception) {
            // Only Exception is caught; Errors propagate after finally runs.
            SmtpSendResult.Failed(redact(e, configuration))
        } finally {
            // A failing close is swallowed so it cannot replace the result or skip the zeroing
            // below.
            try { transport?.close() } catch (_: Exception) {}
            // `secret` is non-null here, because the early return above excludes null.
            secret.fill(0)
        }
    }

    /**
     * Connection, read and write timeouts are 30000 ms, which is 30 seconds each. Authentication
     * is always on.
     */
    private fun properties(configuration: SmtpMailConfiguration) = Properties().apply {
        setProperty("mail.smtp.host", configuration.host)
        setProperty("mail.smtp.port", configuration.port.toString())
        setProperty("mail.smtp.auth", "true")
        setProperty("mail.smtp.timeout", "30000")
        setProperty("mail.smtp.connectiontimeout", "30000")
        setProperty("mail.smtp.writetimeout", "30000")
        setProperty("mail.debug", "false")
        when (configuration.security) {
            // TLS from connect, limited to TLS 1.2 and 1.3, with the server certificate checked
            // against the host name.
            SmtpSecurity.IMPLICIT_TLS -> {
                setProperty("mail.smtp.ssl.enable", "true")
                setProperty("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3")
                setProperty("mail.smtp.ssl.checkserveridentity", "true")
            }
            SmtpSecurity.STARTTLS -> {
                // Required, so the session never falls back to plaintext authentication.
                setProperty("mail.smtp.starttls.enable", "true")
                setProperty("mail.smtp.starttls.required", "true")
                setProperty("mail.smtp.ssl.checkserveridentity", "true")
            }
        }
    }

    // Only the exception type decides the text, so server replies and credentials never leak.
    private fun redact(e: Exception, configuration: SmtpMailConfiguration): String {
        // The chain starts with `e` itself and follows getCause until it reaches null.
        val cause = generateSequence<Throwable>(e) { it.cause }.toList()
        // Checks run in order, so a chain holding both an auth failure and an SSLException reports
        // the auth failure. The texts use only configuration values and class names.
        return when {
            cause.any { it is AuthenticationFailedException } -> "smtp auth rejected for ${configuration.username}"
            cause.any { it is ConnectException } -> "smtp connect failed: ${configuration.host}:${configuration.port}"
            cause.any { it is SSLException } -> "smtp tls handshake failed"
            // The same text as the else branch, except that branch falls back to "Unknown" when
            // the class has no simple name.
            e is MessagingException -> "smtp error: ${e::class.simpleName} (message redacted)"
            else -> "smtp error: ${e::class.simpleName ?: "Unknown"} (message redacted)"
        }
    }
}
