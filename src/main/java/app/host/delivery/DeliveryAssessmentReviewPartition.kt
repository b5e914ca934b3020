/*
 * Serializable record of a review set split into parts, with hashes, source head, byte size and
 * output bound for its source material.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Unless the format enables encodeDefaults, kotlinx.serialization omits kind from output while it
 * equals its default.
 */
@Serializable
internal data class DeliveryAssessmentReviewPartition(
    val kind: String = "ASSESSMENT_NATIVE_REVIEW_PARTITION_V1",
    val reviewSetId: String,
    val targetBindingSha256: String,
    val sourceHead: String,
    val frozenChangeDigest: String,
    val sourceMaterialSha256: String,
    val sourceMaterialBytes: Int,
    val outputUpperBound: Int,
    val parts: List<DeliveryAssessmentReviewPart>,
)
