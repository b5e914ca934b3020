/*
 * Serializable request describing a device to pair; by default it allows LAN only, enables no
 * remote features and requires biometrics.
 */
package app.host.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairDeviceRequest(
    val deviceId: String,
    val displayName: String,
    val lanAllowed: Boolean = true,
    val remoteAllowed: Boolean = false,
    val remoteApprovals: Boolean = false,
    val remoteAttachments: Boolean = false,
    val biometricRequired: Boolean = true,
)
