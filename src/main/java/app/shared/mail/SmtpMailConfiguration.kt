package app.shared.mail

/** Where and as whom mail is submitted; the password comes from a [SecretMaterialProvider]. */
data class SmtpMailConfiguration(
    val host: String,
    val port: Int,
    val security: SmtpSecurity,
    val username: String,
    val fromDisplayName: String?,
)
