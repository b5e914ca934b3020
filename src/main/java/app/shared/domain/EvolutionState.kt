/*
 * Serializable enum of six states, from PROPOSED through review to outcome.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EvolutionState { PROPOSED, UNDER_REVIEW, APPROVED, REJECTED, APPLIED, WITHDRAWN }
