package app.host.commercial

import javax.sql.DataSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Collaborators are injected through the constructor; the class holds no other state.
 */
class CalderPortalService(
    private val authService: AuthService,
    private val licenseEnforcement: LicenseEnforcementService,
    private val jdbc: DataSource,
    private val json: Json,
) {
    /**
     * Serializable so the configured Json can encode it; runwayMonthsLinear is nullable, so a
     * snapshot may carry no runway value.
     */
    @Serializable
    data class CalderAnalysisSnapshotSummaryDto(
        val analysisId: String,
        val title: String,
        val asOfPeriod: String,
        val currency: String,
        val cashOnHand: Double,
        val totalMonthlyRevenue: Double,
        val netMonthlyBurn: Double,
        val runwayMonthsLinear: Double?,
        val healthStatus: String,
        val createdAt: String,
    )

}
