package app.host.remote

import kotlinx.serialization.Serializable

/** The eight-digit code a phone user typed from the desktop's pairing screen. */
@Serializable
data class PairingManualCodeRequest(val code: String)
