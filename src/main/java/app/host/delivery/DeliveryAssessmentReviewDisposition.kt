/*
 * Records a delivery assessment review's outcome as a serializable value: coverage and approval
 * flags, part counts and an aggregate review.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * No checks tie the counts to the flags; a missing errorType decodes as null.
 */
@Serializable
data class DeliveryAssessmentReviewDisposition(
    val reviewSetId: String,
    val sourceHead: String,
    val frozenChangeDigest: String,
    val allChangedFilesCovered: Boolean,
    val allChangedSourceCovered: Boolean,
    val duplicateOnlyCoverageNotCounted: Boolean,
    val sourceUnchangedDuringReview: Boolean,
    val everyRequiredPartReviewed: Boolean,
    val everyRequiredPartApproved: Boolean,
    val requiredParts: Int,
    val reviewedParts: Int,
    val approvedParts: Int,
    val aggregateReview: String,
    val errorType: String? = null,
)
