/*
 * Serializable record of a file's SHA-256 digest, with optional git blob id and mode.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Decoding requires gitBlobId, even as null, but may omit gitMode.
 */
@Serializable
public data class DeliverySourceFileHash(
    val sha256: String,
    val gitBlobId: String?,
    val gitMode: String? = null,
)
