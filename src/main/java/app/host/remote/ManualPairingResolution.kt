/*
 * Three possible outcomes of a manual pairing attempt; only Accepted carries a pairing token.
 */
package app.host.remote

sealed interface ManualPairingResolution {
    data object Rejected : ManualPairingResolution

    data class Accepted(
        val pairingToken: String,
    ) : ManualPairingResolution

    data object Locked : ManualPairingResolution
}
