/*
 * Evidence completeness states, ranging from complete to missing, stale or contradictory.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationEvidenceState { COMPLETE, PARTIAL, MISSING, STALE, CONTRADICTORY }
