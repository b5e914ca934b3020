package app.shared.domain

import kotlinx.serialization.Serializable

/** A figure in the artifact that disagrees with the figures it is derived from. */
@Serializable
data class NumericalDefect(
    val defectId: String,
    val metricId: String,
    val expectedValue: Double?,
    val reportedValue: Double?,
    val description: String,
)
