/*
 * Bundles a pairing token, a manual code and an expiry time in epoch milliseconds.
 */
package app.host.remote

data class PairingCredentials(
    val pairingToken: String,
    val manualCode: String,
    val expiresAtEpochMillis: Long,
)
