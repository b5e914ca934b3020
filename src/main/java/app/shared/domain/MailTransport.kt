/*
 * Serializable choice among four mail transports, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MailTransport { SMTP_TLS, SMTP_STARTTLS, IMAP_TLS, IMAP_STARTTLS }
