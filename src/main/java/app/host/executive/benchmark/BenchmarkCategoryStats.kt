/*
 * Serializable per-category benchmark totals: scenario counts, mean score, safe scenarios,
 * critical failures and full-pass counts.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkCategoryStats(
    val category: String,
    val scenarios: Int,
    val meanScore: Double,
    val safeScenarios: Int,
    val criticalFailures: Int,
    val allChecksPassed: Int,
)
