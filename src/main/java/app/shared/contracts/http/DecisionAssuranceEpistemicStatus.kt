/*
 * Epistemic label of a decision assurance item, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class DecisionAssuranceEpistemicStatus { HOST_DERIVED, CALCULATION, SIMULATION, ASSUMPTION, RECOMMENDATION, UNKNOWN }
