/*
 * Serializable snapshot of remote access: an on/off flag, optional relay endpoint and host id,
 * trusted devices and an active session count.
 */
package app.host.remote

import app.host.remote.persistence.RemoteDeviceTrustRecord
import kotlinx.serialization.Serializable

/**
 * The generated serializer also needs a serializer for RemoteDeviceTrustRecord, since it appears
 * in the list.
 */
@Serializable
data class RemoteStatus(
    val enabled: Boolean,
    val relayEndpoint: String?,
    val hostId: String?,
    val trustedDevices: List<RemoteDeviceTrustRecord>,
    val activeSessions: Int,
)
