/*
 * Dimensions a reviewer scores, each paired with a score in ReviewDimensionScore.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReviewDimension { ACCURACY, EVIDENCE, CLARITY, STRUCTURE, VISUAL_QUALITY, AUDIENCE_FIT, ACTIONABILITY }
