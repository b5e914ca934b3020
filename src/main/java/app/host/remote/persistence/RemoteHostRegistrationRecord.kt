/*
 * Holds a serializable registration record for a remote host, covering its access settings,
 * credential state and connection timestamps.
 */
package app.host.remote.persistence

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The four timestamps defaulting to null may be absent when decoding, while registeredAt and
 * updatedAt are required.
 */
@Serializable
data class RemoteHostRegistrationRecord(
    val id: String,
    val hostId: String,
    val enabled: Boolean,
    val relayEndpoint: String?,
    val allowedDeviceIds: Set<String>,
    val protocolVersion: Int,
    val credentialState: String,
    val lastCredentialRotation: Instant? = null,
    val rotationDueAt: Instant? = null,
    val lastRemoteConnection: Instant? = null,
    val lastLanConnection: Instant? = null,
    val registeredAt: Instant,
    val updatedAt: Instant,
)
