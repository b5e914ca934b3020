/*
 * Serializable enum of freshness: current, due for review, or stale.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FactFreshness { CURRENT, REVIEW_DUE, STALE }
