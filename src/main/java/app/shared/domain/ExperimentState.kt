/*
 * Serializable enum of eight experiment states, from PROPOSED to COMPLETED or INVALIDATED.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ExperimentState { PROPOSED, DESIGNED, APPROVED, RUNNING, PAUSED, STOPPED, COMPLETED, INVALIDATED }
