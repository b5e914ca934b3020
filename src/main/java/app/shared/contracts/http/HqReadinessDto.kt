/*
 * Describes a tenant's setup readiness: baseline flag and summary, configured versus total
 * executive counts, active connection and objective counts, the first-objective flag, and the next
 * required actions as HqReadinessActionDto entries.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqReadinessDto(
    val tenantId: String,
    val companyBaselineReady: Boolean,
    val companyBaselineSummary: String,
    val configuredExecutiveCount: Int,
    val totalExecutiveCount: Int,
    val activeConnectionCount: Int,
    val connectionOptional: Boolean,
    val activeObjectiveCount: Int,
    val firstObjectiveReady: Boolean,
    val nextRequiredActions: List<HqReadinessActionDto>,
    val generatedAt: Instant,
)
