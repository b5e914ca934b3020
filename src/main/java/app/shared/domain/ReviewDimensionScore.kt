package app.shared.domain

import kotlinx.serialization.Serializable

/** An independent reviewer's 0-100 score for one review dimension. */
@Serializable
data class ReviewDimensionScore(
    val dimension: ReviewDimension,
    val score: Int,
)
