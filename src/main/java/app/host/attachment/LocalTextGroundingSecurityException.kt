package app.host.attachment

/**
 * Structured exception for security-relevant local_text grounding failures,
 * carrying a machine-readable [code].
 */
class LocalTextGroundingSecurityException(
    val code: String,
    override val message: String,
) : SecurityException(message)
