package app.shared.domain

import kotlinx.serialization.Serializable

/** One selected prospect as shown in a shadow campaign view. */
@Serializable
data class CampaignProspectRow(
    val outreachIntentId: String,
    val company: String,
    val domain: String,
    val state: ControlCenterState,
    val whySelected: String,
    val intendedChannel: String,
    val legalBasis: String,
    val expectedMessageTheme: String,
    val cta: String,
    val followUpRule: Int,
    val estimatedRisk: OutreachRiskClass,
    val prospectType: String,
    val sendStatus: String,
    val missionCellId: String,
    val executiveLead: String,
)
