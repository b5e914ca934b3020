/*
 * Five recommendation action kinds, serialized in JSON by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationActionKind { COMPARE_OPTIONS, COLLECT_EVIDENCE, REVIEW_EVIDENCE, DEFER_DECISION, ESCALATE_DECISION }
