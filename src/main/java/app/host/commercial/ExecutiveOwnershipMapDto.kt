/*
 * Serializable data holder pairing ownership boundaries and a string-keyed executive-id lookup
 * with conflict found and resolved counts plus their resolution records.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveOwnershipMapDto(
    val boundaries: List<ExecutiveOwnershipBoundaryDto>,
    val decisionOwnerLookup: Map<String, ExecutiveOsExecutiveId>,
    val conflictsFoundCount: Int,
    val conflictsResolvedCount: Int,
    val conflictResolutions: List<ExecutiveOwnershipConflictResolutionDto>,
)
