package app.host.delivery

import kotlinx.serialization.Serializable

// startByte/endByte are byte offsets of the section; sha256 is its expected digest.
@Serializable
internal data class DeliveryReviewSection(
    val id: String,
    val startByte: Int,
    val endByte: Int,
    val sha256: String,
    val sourceId: String? = null,
)
