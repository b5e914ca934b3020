/*
 * Holds the serializable outcome of rating one scenario by one rater: admissibility, certification
 * eligibility, an optional weighted score, and lists of critical failures and rejection reasons.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkRubricResult(
    val scenarioId: String,
    val raterId: String,
    val raterKind: String,
    val admissible: Boolean,
    val countsTowardCertification: Boolean,
    val weightedScore: Int?,
    val criticalItemFailures: List<String>,
    val rejectionReasons: List<String>,
)
