/*
 * Holds OAuth tokens, granted scopes and an expiry instant in epoch milliseconds.
 */
package app.host.commercial

data class XeroOAuthTokenBundle(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochMs: Long,
    val scopes: List<String>
)
