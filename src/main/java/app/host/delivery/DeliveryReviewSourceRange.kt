/*
 * Serializable record naming a byte span within a source, with a SHA-256 string.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
internal data class DeliveryReviewSourceRange(
    val sourceId: String,
    val startByte: Int,
    val endByte: Int,
    val sha256: String,
)
