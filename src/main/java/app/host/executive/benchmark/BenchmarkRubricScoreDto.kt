/*
 * Pairs a rubric item id with its integer score as a kotlinx-serializable transfer object.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkRubricScoreDto(
    val rubricItemId: String,
    val score: Int,
)
