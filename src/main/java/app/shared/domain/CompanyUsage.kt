package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Company usage report for a half-open period; unmeasured tokens and cost stay null. */
@Serializable
data class CompanyUsage(
    val executiveId: String,
    val periodStart: Instant,
    val periodEnd: Instant,
    val objectiveId: String?,
    val runCount: Int,
    val failedRunCount: Int,
    val totalDurationMs: Long,
    val inputTokens: Long?,
    val outputTokens: Long?,
    val costUsd: Double?,
    val notes: List<String>,
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val executives: List<CompanyExecutiveUsage>,
)
