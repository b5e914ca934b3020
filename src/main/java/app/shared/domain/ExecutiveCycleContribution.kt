/*
 * Serializable link from one executive's contribution to a cycle.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveCycleContribution(
    val contributionId: String,
    val cycleId: String,
    val executiveId: String,
)
