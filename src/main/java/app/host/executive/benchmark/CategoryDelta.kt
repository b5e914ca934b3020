package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** Per-category aggregate: scenario count and mean delta. */
@Serializable
data class CategoryDelta(
    val category: String,
    val scenarios: Int,
    val meanDelta: Double,
)
