package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Records who reviewed a benchmark report.
 *
 * @property reviewerId Identifier of the reviewer.
 * @property reviewerKind Kind of reviewer.
 * @property reviewedAt Time of the review.
 * @property scope Scope statement of the review; empty when not given.
 */
@Serializable
data class ReviewerAttestationDto(
    val reviewerId: String,
    val reviewerKind: String,
    val reviewedAt: String,
    val scope: String = "",
)
