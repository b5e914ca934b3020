package app.shared.domain

import kotlinx.serialization.Serializable

/** Single canonical metric definition; redefinition needs a supersession. */
@Serializable
data class CommunityMetric(
    val metricId: String,
    val definition: String,
    val segment: String = "",
)
