/*
 * Reasons that block a release, from structural defects to an incomplete review.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReleaseBlocker { STRUCTURAL_DEFECT, MISSING_CITATION, STALE_EVIDENCE, CONTRADICTED_CLAIM, INCONSISTENT_NUMBERS, SCORE_BELOW_THRESHOLD, REVIEW_INCOMPLETE }
