package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A brand review of one content item; any BLOCKING finding rejects it. */
@Serializable
data class BrandReview(
    val reviewId: String,
    val contentId: String,
    val reviewerIdentity: String,
    val findings: List<BrandReviewFinding> = emptyList(),
    val evidence: List<String> = emptyList(),
    val state: BrandReviewState = BrandReviewState.PENDING,
    val approval: BrandReviewApproval = BrandReviewApproval.PENDING,
    val timestamp: Instant,
)
