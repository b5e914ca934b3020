/*
 * One metric for an entity, with category, label, nullable string value and observation instant.
 * Its evidence references decode as an empty list when absent.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqSnapshotMetricDto(
    val entityName: String,
    val category: String,
    val label: String,
    val value: String?,
    val observedAt: Instant?,
    val evidenceRefs: List<String> = emptyList(),
)
