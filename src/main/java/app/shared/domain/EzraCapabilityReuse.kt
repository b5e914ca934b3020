/*
 * Serializable entry naming a capability, its location, a reuse recommendation, and whether it was
 * verified.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class EzraCapabilityReuse(
    val capabilityName: String,
    val location: String,
    val recommendation: ReuseRecommendation,
    val rationale: String,
    val verified: Boolean,
)
