/*
 * Serializable record of one settled ownership conflict, naming the authoritative owner, the
 * supporting contributors, the rule applied and whether it is resolved.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires ExecutiveOsExecutiveId to be serializable as well.
 */
@Serializable
data class ExecutiveOwnershipConflictResolutionDto(
    val conflictId: String,
    val domainOrDecision: String,
    val previouslyOverlappingExecutives: List<ExecutiveOsExecutiveId>,
    val authoritativeOwner: ExecutiveOsExecutiveId,
    val supportingContributors: List<ExecutiveOsExecutiveId>,
    val resolutionRule: String,
    val resolved: Boolean
)
