package app.shared.mail

/** Submits one message over SMTP. */
interface SmtpMailTransport {
    /**
     * Takes the secret provider on each call, so the password is not held between sends.
     */
    fun send(
        configuration: SmtpMailConfiguration,
        secretProvider: SecretMaterialProvider,
        message: SmtpMailMessage,
    ): SmtpSendResult
}
