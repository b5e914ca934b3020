/*
 * Plans how executives collaborate on one objective: a strategy, a list of roles, an optional
 * primary and synthesist, and dependency ids.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationPlan(
    val planId: String,
    val objectiveId: String,
    val strategy: CollaborationStrategy,
    val roles: List<CollaborationRole>,
    val primaryExecutiveId: String? = null,
    val synthesistId: String? = null,
    val conflictOnDivergence: Boolean = false,
    val dependencyIds: List<String> = emptyList(),
    val traceId: String,
)
