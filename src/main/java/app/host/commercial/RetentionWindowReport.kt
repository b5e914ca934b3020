/*
 * Holds one tenant's activity, human-intervention counts, autonomy ratio, and per-currency cost
 * and value totals over a time window, along with evidence references. Construction throws
 * IllegalArgumentException if tenantId is blank, the window is empty or reversed, or
 * observedActiveDays or autonomyDenominator is negative.
 */
package app.host.commercial

import kotlinx.datetime.Instant

data class RetentionWindowReport(
    val tenantId: String,
    val windowStart: Instant,
    val windowEnd: Instant,
    val firstActivityAt: Instant?,
    val lastActivityAt: Instant?,
    val observedActiveDays: Int,
    val autonomousSucceededCount: Long,
    val failedActionCount: Long,
    val humanApprovalCount: Long,
    val humanCorrectionCount: Long,
    val humanOverrideCount: Long,
    val humanRescueCount: Long,
    val escalationCount: Long,
    val totalHumanMinutes: Long,
    val autonomyDenominator: Long,
    val executiveAutonomyRatio: Double?,
    val costByCurrency: Map<String, Double>,
    val claimedOrEstimatedValueByCurrency: Map<String, Double>,
    val observedValueByCurrency: Map<String, Double>,
    val attributableValueByCurrency: Map<String, Double>,
    val observationEvidenceRefs: List<String>,
    val attributionEvidenceRefs: List<String>,
    val benchmarkEvidenceRefs: List<String>,
    val retainedUsageObserved: Boolean
) {
    init {
        require(tenantId.isNotBlank()) { "retention report tenantId must not be blank" }
        // The comparison is strict, so a window whose start equals its end is rejected.
        require(windowStart < windowEnd) { "retention report windowStart must precede windowEnd" }
        require(observedActiveDays >= 0) { "observedActiveDays must be non-negative" }
        // Zero passes this check.
        require(autonomyDenominator >= 0) { "autonomyDenominator must be non-negative" }
    }
}
