/*
 * Holds serializable counts and an optional mean weighted score for a set of rubric assessments.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkRubricSummary(
    val assessments: Int,
    val admissible: Int,
    val countedTowardCertification: Int,
    val rejected: Int,
    val meanWeightedScore: Double?,
    val criticalItemFailures: Int,
)
