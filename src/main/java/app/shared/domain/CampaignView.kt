package app.shared.domain

import kotlinx.serialization.Serializable

/** Render-ready view of a shadow outreach campaign; nothing in it is ever sent. */
@Serializable
data class CampaignView(
    val campaignObjective: String,
    val missionCells: List<String>,
    val icpHypotheses: List<String>,
    val prospectsDiscovered: Int,
    val prospectsRejected: List<String>,
    val selectedProspects: List<CampaignProspectRow>,
    val legalContactability: String,
    val messageStrategy: String,
    val expectedCtas: String,
    val followUpStrategy: String,
    val cost: String,
    val risks: String,
    val expectedInformation: String,
    val whatWouldCauseRecompile: String,
    val externalSendStatus: String,
)
