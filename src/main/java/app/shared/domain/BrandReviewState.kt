/*
 * Review state stored on a BrandReview, which defaults to PENDING until reviewed.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BrandReviewState { PENDING, PASSED, PASSED_WITH_CORRECTIONS, REJECTED }
