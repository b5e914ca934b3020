/*
 * Serializable value pairing a path with start and end byte offsets.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryAssessmentReviewRange(
    val path: String,
    val startByte: Int,
    val endByte: Int,
)
