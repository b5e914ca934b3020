/*
 * Serializable snapshot of a host's identity: key availability, optional key and fingerprint,
 * versions, storage backing.
 */
package app.host.remote

import kotlinx.serialization.Serializable

@Serializable
data class HostIdentityDiagnostic(
    val hostId: String,
    val publicKeyAvailable: Boolean,
    val publicKeyB64: String?,
    val fingerprint: String?,
    val keyVersion: Int,
    val secureStoreBacked: Boolean,
    val protocolVersion: String,
)
