/*
 * Outcome of a reuse judgement, shared by ReuseAssessment and ReuseMatrixEntry.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReuseRecommendation { REUSE_AS_IS, REUSE_WITH_EXTENSION, REPLACE, BUILD_NEW }
