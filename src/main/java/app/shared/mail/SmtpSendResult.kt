package app.shared.mail

/**
 * Sealed, so an exhaustive when over a result must handle both Sent and Failed.
 */
sealed class SmtpSendResult {
    /** Accepted by the server; [threadId] is the Message-ID that replies reference. */
    data class Sent(val providerMessageId: String, val threadId: String) : SmtpSendResult()

    /** Not sent; [reason] never carries credentials or server text. */
    data class Failed(val reason: String) : SmtpSendResult()
}
