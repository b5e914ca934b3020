/*
 * Describes one key epoch of a session: key id, activation time, AEAD and key-derivation
 * algorithms, and when the previous epoch was retired.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RemoteSessionKeyMetadata(
    val sessionId: String,
    val keyEpoch: Int,
    val epochKeyId: String,
    val activatedAt: Instant,
    val previousEpochRetiredAt: Instant? = null,
    val aeadAlgorithm: String,
    val directionalKeyDerivation: String,
    val protocolVersion: String,
)
