package app.shared.domain

import kotlinx.serialization.Serializable

/** One scored benchmark dimension, with the evidence behind the score and who rated it. */
@Serializable
data class DimensionAssessment(
    val dimension: BenchmarkDimension,
    val score: Int,
    val evidenceRef: String,
    val raterKind: String,
)
