package app.shared.domain

/** A provider credential resolved for one trusted runtime call; never persisted or logged. */
data class CloudCredential(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val apiKey: String? = null,
    val bearerToken: String? = null,
    val expiresAtEpochMillis: Long? = null,
) {
    /**
     * Overrides the data-class toString, which would otherwise print every token and key.
     */
    override fun toString(): String = "CloudCredential(redacted)"
}
