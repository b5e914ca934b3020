package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Built from a caller-supplied dashboard repository and snapshot cache; the nested runway option
 * type is plain serializable data, so renaming its fields changes the serialized shape.
 */
class CalderPortalService(
    private val repository: CommercialDashboardRepository,
    private val snapshotCache: CommercialDashboardSnapshotCache,
) {
    // Serializable data class that describes one runway option, with its label, figures,
    // trade-off and risk notes.
    @Serializable
    data class CalderRunwayOptionDto(
        val optionId: String,
        val label: String,
        val projectedRunwayMonths: Double,
        val monthlyImpactAmount: Double,
        val tradeOffSummary: String,
        val riskProfile: String,
        val recommendedWhen: String,
    )
}
