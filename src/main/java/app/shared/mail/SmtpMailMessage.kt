package app.shared.mail

/** One outbound message; an HTML body, when given, is sent as an alternative to the text body. */
data class SmtpMailMessage(
    val actionId: String,
    val to: String,
    val subject: String,
    val bodyText: String,
    val bodyHtml: String?,
    val correlationHeaders: Map<String, String> = emptyMap(),
)
