package app.host.commercial

import kotlinx.serialization.Serializable

/** Headline counts of one tenant's relationship workspace, in the requested data mode. */
@Serializable
data class JunoRelationshipOverviewMetricsDto(
    val totalRelationships: Int,
    val strongRelationships: Int,
    val atRiskRelationships: Int,
    val dormantRelationships: Int,
    val totalPeople: Int,
    val totalOrganisations: Int,
    val interactionsLast30Days: Int,
    val pendingFounderReview: Int,
    val openSignals: Int,
    val openHandoffs: Int,
    val externalAutonomousResponse: String = "DISABLED",
)
