package app.shared.domain

import kotlinx.serialization.Serializable

/** How much a tenant's executives still depend on people; autonomyRatio is successes over attempts. */
@Serializable
data class HumanDependencyMetrics(
    val tenantId: String,
    val autonomousSuccessCount: Long,
    val approvalCount: Long,
    val correctionCount: Long,
    val overrideCount: Long,
    val rescueCount: Long,
    val escalationCount: Long,
    val autonomousFailureCount: Long,
    val totalHumanMinutes: Long,
    val autonomyRatio: Double,
    val averageInterventionCostHours: Double? = null,
)
