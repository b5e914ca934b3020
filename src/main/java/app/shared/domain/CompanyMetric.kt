package app.shared.domain

import kotlinx.serialization.Serializable

/** A single canonical company metric definition with its owning executive. */
@Serializable
data class CompanyMetric(
    val metricId: String,
    val name: String,
    val owner: String,
    val definition: String = "",
)
