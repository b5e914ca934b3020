/*
 * Serializable enum of growth decision outcomes, including NO_DECISION.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class GrowthDecisionType { SCALE, ITERATE, PAUSE, STOP, INVESTIGATE, NO_DECISION }
