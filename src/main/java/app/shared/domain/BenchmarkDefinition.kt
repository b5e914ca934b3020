/*
 * A versioned, per-tenant benchmark definition that names the dimensions to assess and the
 * comparator categories to compare against; version defaults to 1.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkDefinition(
    val definitionId: String,
    val tenantId: String,
    val name: String,
    val purpose: String,
    val dimensions: List<BenchmarkDimension>,
    val comparatorCategories: List<ComparatorCategory>,
    val version: Int = 1,
    val createdAt: Instant,
    val traceId: String,
)
