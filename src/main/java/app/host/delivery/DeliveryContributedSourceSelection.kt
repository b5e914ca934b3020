/*
 * Serializable record pairing a contributed source path with two hash strings, beforeHash and
 * sha256.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryContributedSourceSelection(
    val path: String,
    val beforeHash: String,
    val sha256: String,
)
