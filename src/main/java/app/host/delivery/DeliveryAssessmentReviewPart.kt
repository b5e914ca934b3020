/*
 * Describes one serializable part of a review set: a byte span from startByte to endByte, with its
 * source head, frozen change digest, included files, source ranges and input size.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The kotlinx serializer requires every property type, including the list element types, to be
 * serializable too.
 */
@Serializable
internal data class DeliveryAssessmentReviewPart(
    val reviewSetId: String,
    val partId: String,
    val sourceHead: String,
    val frozenChangeDigest: String,
    val startByte: Int,
    val endByte: Int,
    val filesIncluded: List<DeliveryWriterCommitFileIdentity>,
    val sourceRanges: List<DeliveryAssessmentReviewRange>,
    val inputSizeBytes: Int,
)
