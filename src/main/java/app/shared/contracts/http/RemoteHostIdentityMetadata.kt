package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The host's long-term public identity; the private key stays behind [secureStoreRef]. */
@Serializable
data class RemoteHostIdentityMetadata(
    val hostId: String,
    val publicIdentityKey: String,
    val signatureAlgorithm: String,
    val keyVersion: Int,
    val fingerprint: String,
    val created: Instant,
    val rotatedAt: Instant? = null,
    val secureStoreRef: String,
)
