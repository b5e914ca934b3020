/*
 * Serializable definition of a growth metric: canonical name, calculation, system of record,
 * hierarchy level and lifecycle state, with an optional id it supersedes.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GrowthMetric(
    val metricId: String,
    val canonicalName: String,
    val calculation: String,
    val hierarchyLevel: HierarchyLevel,
    val state: State,
    val systemOfRecord: String,
    val dataQualityState: DataQualityState,
    val supersedes: String? = null,
    val version: Int = 1,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = metricId,
) {
    /**
     * Levels are declared from NORTH_STAR to DIAGNOSTIC.
     */
    @Serializable
    enum class HierarchyLevel { NORTH_STAR, PRIMARY, SECONDARY, GUARDRAIL, DIAGNOSTIC }

    /**
     * Lifecycle of the metric definition itself, separate from its dataQualityState.
     */
    @Serializable
    enum class State { DRAFT, CANONICAL, DEPRECATED, SUPERSEDED }
}
