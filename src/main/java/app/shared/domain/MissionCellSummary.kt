/*
 * Serializable digest of one mission cell's status, current claim, spend and next probe.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class MissionCellSummary(
    val missionCellId: String,
    val hypothesis: String,
    val status: MissionCellStatus,
    val currentClaim: String,
    val actualSpend: ResourceConsumption,
    val nextProbe: String,
    val explanation: String,
    val surprisedYouOrTheSystem: Boolean,
)
