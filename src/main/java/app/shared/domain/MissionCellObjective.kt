package app.shared.domain

import kotlinx.serialization.Serializable

/** The mission-cell objective an outreach intent must advance. */
@Serializable
data class MissionCellObjective(
    val missionCellId: String,
    val objective: String,
    val whyThisOutreachAdvancesTheObjective: String,
)
