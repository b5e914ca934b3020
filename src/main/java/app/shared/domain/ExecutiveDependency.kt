/*
 * Serializable dependency between two executives, optionally tied to an objective; new ones
 * default to BLOCKING and PENDING.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** fromExecutive waits on toExecutive. */
@Serializable
data class ExecutiveDependency(
    val dependencyId: String,
    val objectiveId: String? = null,
    val fromExecutive: String,
    val toExecutive: String,
    val reason: String,
    val type: CoordinationDependencyType = CoordinationDependencyType.BLOCKING,
    val status: DependencyStatus = DependencyStatus.PENDING,
    val traceId: String,
) {
    /**
     * Alias of fromExecutive, not serialized.
     */
    val fromExecutiveId: String get() = fromExecutive
    /**
     * Alias of toExecutive, not serialized.
     */
    val toExecutiveId: String get() = toExecutive
}
