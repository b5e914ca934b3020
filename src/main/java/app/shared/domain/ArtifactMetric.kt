package app.shared.domain

import kotlinx.serialization.Serializable

/** A reported figure; a derived metric names the metric ids it is computed from in [inputs]. */
@Serializable
data class ArtifactMetric(
    val metricId: String,
    val label: String,
    val value: Double,
    val unit: String,
    val currency: String? = null,
    val basis: String? = null,
    val inputs: List<String> = emptyList(),
)
