/*
 * Holds a serializable record of plan hash, index, branch, head, previous session, per-card hashes
 * and descriptions, and an optional signature.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because signature defaults to null, decoding accepts input that leaves it out.
 */
@Serializable
internal data class DeliveryWriterBindingIntent(
    val planHash: String,
    val index: Int,
    val branch: String,
    val head: String,
    val previousSessionId: String?,
    val cardHashes: Map<String, String>,
    val cardDescriptions: Map<String, String>,
    val signature: String? = null,
)
