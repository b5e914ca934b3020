package app.shared.domain

import kotlinx.serialization.Serializable

/** The mission dashboard: active cells, what was learned and killed lately, and blocked attempts. */
@Serializable
data class InstitutionDashboard(
    val primaryMission: String,
    val missionCellsActive: Int,
    val cellSummaries: List<MissionCellSummary>,
    val learnedSinceLastTime: List<String>,
    val killedSinceLastTime: List<String>,
    val recompilesThisMonth: Int,
    val blockedAttemptsThisWeek: Int,
)
