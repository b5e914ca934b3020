package app.shared.mail

/** How the SMTP connection is secured: TLS from the first byte, or upgraded with STARTTLS. */
enum class SmtpSecurity { IMPLICIT_TLS, STARTTLS }
