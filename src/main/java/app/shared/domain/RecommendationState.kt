/*
 * Lifecycle of a recommendation, from proposed and under review to its outcome.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationState { PROPOSED, UNDER_REVIEW, ACCEPTED, REJECTED, IMPLEMENTED, WITHDRAWN }
