package app.host.security

/** Hosted identity or audit configuration that prevents start-up; [safeDetail] holds no secret. */
class HostedIdentityConfigurationException(
    val code: String,
    message: String,
    val safeDetail: String? = null,
) : IllegalStateException(message)
